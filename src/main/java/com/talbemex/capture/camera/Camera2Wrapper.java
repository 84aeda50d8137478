/*
 * Runs a Camera2 preview on the back camera and feeds its YUV frames, plus sensor raw frames when
 * configured, to FrameThrottle listeners together with the latest capture result. startPreview
 * prepares the shared CameraCharacteristicsReader, reads the resolution and settings, builds the
 * image readers and connects a media scanner. The scanner's connection callback calls startCamera,
 * which posts OpenCameraTask to the background handler. SessionStateCallback later calls
 * notifyCameraAvailable, which starts the repeating request. Torch and focus changes go through a
 * queue that the capture callback drains one entry per result. stopPreview tears down session,
 * device and thread, then the readers, helper state and scanner.
 */
package com.talbemex.capture.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.talbemex.capture.camera.blacklist.Camera2Blacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Camera2-backed wrapper kept as one process-wide instance in CameraWrapperBase.instance. Camera
 * open, capture callbacks and image listeners all run on one background HandlerThread, which is
 * created when the preview starts.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase
{
    private static final String TAG = "com.talbemex.capture.camera.Camera2Wrapper";

    /**
     * Returns null until create() has run; the cast fails if the shared base instance holds
     * another CameraWrapperBase subclass.
     */
    @Nullable
    public static Camera2Wrapper get() {
        return (Camera2Wrapper)CameraWrapperBase.instance;
    }

    /**
     * Reuses an existing shared instance, so repeated calls return the same object.
     */
    @NonNull
    public static Camera2Wrapper create() {
        if (Camera2Wrapper.instance == null) {
            Camera2Wrapper.instance = new Camera2Wrapper();
        }
        return (Camera2Wrapper)Camera2Wrapper.instance;
    }
    
    private Camera2Wrapper() {
    }
    
    /**
     * Static, so it is built once at class load and shared; stopPreview resets its state.
     */
    private static final CameraCharacteristicsReader camera2Helper;
    
    private HandlerThread backgroundThread = null;
    /**
     * Package-private so OpenCameraTask and the state callbacks can post to it; null whenever no
     * background thread is running.
     */
    Handler handler = null;
    private boolean torchOn = false;
    /**
     * Set by SessionStateCallback.onConfigured and DeviceStateCallback.onOpened, cleared by
     * DeviceStateCallback.onClosed and close(); isPreviewing needs both.
     */
    CameraCaptureSession captureSession = null;
    CameraDevice cameraDevice = null;
    /**
     * Rebuilt by startRepeatingRequest; handleAutoFocus writes queued changes into it before
     * resending.
     */
    private CaptureRequest.Builder requestBuilder;
    private ImageReader yuvReader;
    private Surface previewSurface;
    private FrameThrottle yuvListener;

    /**
     * One integer-valued request key change waiting for the next capture result that carries an AF
     * state.
     */
    private class PendingRequest {
        final CaptureRequest.Key<Integer> key;
        final int value;

        PendingRequest(final CaptureRequest.Key<Integer> key, final int value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Read only by the accessors; the YUV reader is always created with 4 buffers whatever this
     * holds.
     */
    private int maxImageBuffers = 3;
    private ImageReader rawReader = null;
    /**
     * Static surfaces of the current readers; startCamera prepares the helper with the raw one
     * when raw capture is on, otherwise with the YUV one.
     */
    private static Surface yuvSurface;
    private static Surface rawSurface;
    /**
     * Latest SENSOR_SENSITIVITY from capture results, or the threshold from settings until the
     * first result arrives; the image listeners check it with the helper before forwarding frames.
     */
    private Integer sensitivity = 0;
    /**
     * Defaults to 70 and is overwritten by a sensitivityThreshold entry in the camera settings.
     */
    static int sensitivityThreshold = 70;
    /**
     * True only when the settings hold imageFormat=raw.
     */
    private boolean rawCapture = false;
    /**
     * Passed with every forwarded frame and read by getMetadata; null until the first capture
     * completes.
     */
    private CaptureResult lastResult;
    private boolean noiseReduction;
    private int afState;
    /**
     * Thread-safe queue filled by setTorch and triggerCenterFocus and drained by handleAutoFocus
     * on the handler thread.
     */
    private final ConcurrentLinkedQueue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    private FrameThrottle rawListener;
    private MediaScannerConnection mediaScanner;
    /**
     * Registered with the handler, so these callbacks run on the background thread.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        public void onCaptureProgressed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final CaptureResult result) {
        }
        
        // Keeps the newest sensitivity and result for the image listeners and getMetadata; a
        // result without SENSOR_SENSITIVITY leaves the previous sensitivity.
        public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result) {
            final Integer value = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if (value != null) {
                Camera2Wrapper.this.sensitivity = value;
                Camera2Wrapper.camera2Helper.updateMaxSensitivity(Camera2Wrapper.this.sensitivity);
            }
            Camera2Wrapper.this.lastResult = result;
            this.handleAutoFocus(result);
        }
        
        private void handleAutoFocus(final CaptureResult captureResult) {
            if (captureResult == null) {
                return;
            }
            final Integer state = captureResult.get(CaptureResult.CONTROL_AF_STATE);
            // A result without an AF state stops here, so no queued change is taken for that
            // frame.
            if (state == null) {
                return;
            }
            switch (state) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE: {
                    Camera2Wrapper.this.focusState = FocusState.Inactive;
                    break;
                }
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN: {
                    Camera2Wrapper.this.focusState = FocusState.Focusing;
                    break;
                }
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: {
                    Camera2Wrapper.this.focusState = FocusState.Focused;
                    break;
                }
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: {
                    Camera2Wrapper.this.focusState = FocusState.Unfocused;
                    break;
                }
            }
            Camera2Wrapper.this.afState = state;
            // Apply one queued request change (torch / focus) per capture result
            // poll() gives null once close() has cleared the queue from another thread.
            final PendingRequest pendingRequest = Camera2Wrapper.this.pendingRequests.poll();
            if (pendingRequest != null) {
                Camera2Wrapper.this.requestBuilder.set(pendingRequest.key, pendingRequest.value);
                // A failure drops the polled entry, but its value stays in requestBuilder and goes
                // out with the next request built from it.
                try {
                    Camera2Wrapper.this.captureSession.setRepeatingRequest(Camera2Wrapper.this.requestBuilder.build(), Camera2Wrapper.this.captureCallback, Camera2Wrapper.this.handler);
                }
                catch (CameraAccessException ex) {}
                catch (IllegalStateException ex) {}
                catch (NullPointerException ex) {}
            }
        }
    };

    private static boolean isHelperAvailable() {
        return Camera2Wrapper.camera2Helper.loadCameras();
    }

    private void openCamera(final String cameraId, final List<Surface> surfaces) {
        // The thread is created here only if startPreview has not already created it; posting
        // OpenCameraTask makes the open and its callbacks run on that thread.
        if (this.backgroundThread == null) {
            (this.backgroundThread = new HandlerThread(Camera2Wrapper.TAG)).start();
            this.handler = new Handler(this.backgroundThread.getLooper());
        }
        this.handler.post(new OpenCameraTask(this, surfaces, cameraId));
    }

    private static boolean isHelperDisabled() {
        return Camera2Wrapper.camera2Helper != null && Camera2Wrapper.camera2Helper.isForceCamera1Api();
    }
    
    /**
     * Gates in order: API level 21 or higher, the helper not forcing the Camera1 API, the model
     * and SDK level passing the blacklist, then loadCameras succeeding.
     */
    static boolean isCamera2Supported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (isHelperDisabled()) {
            return false;
        }
        // The blacklist is checked first, so cameras are never loaded on a listed model or SDK
        // level.
        return Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT) && isHelperAvailable();
    }
    
    private Handler getHandler() {
        return this.handler;
    }
    
    private CameraDevice getCameraDevice() {
        return this.cameraDevice;
    }
    
    private CameraCaptureSession getCaptureSession() {
        return this.captureSession;
    }

    final void notifyCameraAvailable() {
        // Iterates under the list's lock; an exception from one listener is skipped so the rest
        // are still notified.
        synchronized (cameraListeners) {
            for (CameraNotifyListener n : cameraListeners) {
                try {
                    n.onCameraAvailable();
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // Without a valid preview surface the session stays configured but no request is sent.
        if(this.previewSurface != null && this.previewSurface.isValid())
        {
            startRepeatingRequest(getCameraDevice(), getCaptureSession());
        }
    }

    /**
     * Parses "key=value" pairs split on ";". For "sensitivityThreshold=80;imageFormat=raw", the
     * threshold and sensitivity become 80 and rawCapture becomes true. Entries without "=" and
     * unknown keys are ignored. Any imageFormat other than raw sets rawCapture to false. A
     * non-numeric threshold logs an error and keeps the old value.
     */
    private void applySettings(final String settings) {
        if (settings == null) {
            return;
        }
        for (final String setting : settings.split(";")) {
            final String[] keyValue = setting.split("=");
            if (keyValue[0] != null && keyValue.length > 1 && keyValue[1] != null) {
                if (keyValue[0].contentEquals("sensitivityThreshold")) {
                    try {
                        this.sensitivityThreshold = Integer.parseInt(keyValue[1]);
                        this.sensitivity = this.sensitivityThreshold;
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Failed to parse camera2 settings");
                    }
                }
                else if (keyValue[0].contentEquals("imageFormat")) {
                    try {
                        this.rawCapture = keyValue[1].contentEquals("raw");
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Failed to parse camera2 settings");
                    }
                }
            }
        }
    }
    
    private void loadSettings(final CameraHelper cameraHelper) {
        // Reads parameters for camera index 0 with an empty default and casts the result to
        // String.
        this.applySettings((String)cameraHelper.getCameraParameters(0, ""));
    }
    
    /**
     * The camera opens only from onMediaScannerConnected, so startCamera waits for the scanner to
     * connect; the connection is kept so stopPreview can disconnect it.
     */
    private void scanMedia() {
        (this.mediaScanner = new MediaScannerConnection(SdkInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                Camera2Wrapper.this.startCamera();
            }
            
            public void onScanCompleted(final String s, final Uri uri) {
            }
        })).connect();
    }
    
    private void setupYuvReader() {
        // Sized from the static previewSize that startPreview sets just before this call;
        // noiseReduction goes back to false on every setup.
        this.yuvReader = ImageReader.newInstance(CameraWrapperBase.previewSize.x, CameraWrapperBase.previewSize.y, ImageFormat.YUV_420_888, 4);
        this.yuvSurface = this.yuvReader.getSurface();
        this.noiseReduction = false;
        this.yuvReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(final ImageReader imageReader) {
                if (Camera2Wrapper.this.yuvListener != null) {
                    // A refused frame stays in the reader; the next acquireLatestImage drops older
                    // queued images.
                    if (Camera2Wrapper.this.yuvListener.canAcceptFrame()) {
                        try {
                            final Image image = imageReader.acquireLatestImage();
                            if (image != null) {
                                // Zero-sized images are closed and dropped.
                                if (image.getHeight() > 0 && image.getWidth() > 0) {
                                    if (Camera2Wrapper.this.yuvListener != null) {
                                        // Frames failing the helper's sensitivity check are
                                        // closed; passing frames go to the listener unclosed, so
                                        // the listener owns the image from this call.
                                        if (Camera2Wrapper.camera2Helper.isWithinSensitivity(Camera2Wrapper.this.sensitivity)) {
                                            Camera2Wrapper.this.yuvListener.onImageCaptured(image, HelperCaptureFormat.YUV420P, Camera2Wrapper.this.lastResult);
                                            return;
                                        }
                                        image.close();
                                    }
                                    return;
                                }
                                image.close();
                            }
                        }
                        catch (IllegalStateException ex) {}
                    }
                }
            }
        }, this.getHandler());
    }
    
    /**
     * Uses the helper's largest output size with 2 buffers. Created only when raw capture is
     * configured, the camera level allows it and the camera has raw sizes.
     */
    private void setupRawReader() {
        final Size largestOutputSize = Camera2Wrapper.camera2Helper.getLargestOutputSize();
        // A camera without raw sensor sizes gets no raw reader.
        if (largestOutputSize.getWidth() == 0) {
            return;
        }
        this.rawReader = ImageReader.newInstance(largestOutputSize.getWidth(), largestOutputSize.getHeight(), ImageFormat.RAW_SENSOR, 2);
        this.rawSurface = this.rawReader.getSurface();
        this.rawReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(final ImageReader imageReader) {
                if (Camera2Wrapper.this.rawListener != null) {
                    if (Camera2Wrapper.this.rawListener.canAcceptFrame()) {
                        try {
                            final Image image = imageReader.acquireLatestImage();
                            if (image != null) {
                                // shouldCapture lets the listener refuse a frame after accepting
                                // it; refused images are closed at once.
                                if (Camera2Wrapper.this.rawListener.shouldCapture()) {
                                    if (image.getHeight() > 0 && image.getWidth() > 0 && Camera2Wrapper.this.rawListener != null) {
                                        if (Camera2Wrapper.camera2Helper.isWithinSensitivity(Camera2Wrapper.this.sensitivity)) {
                                            Camera2Wrapper.this.rawListener.onImageCaptured(image, HelperCaptureFormat.SENSOR_RAW, Camera2Wrapper.this.lastResult);
                                        }
                                        else {
                                            image.close();
                                        }
                                    }
                                }
                                else {
                                    image.close();
                                }
                            }
                        }
                        catch (IllegalStateException ex) {}
                    }
                }
            }
        }, this.getHandler());
    }
    
    private void startCamera() {
        // Runs from the scanner callback, after startPreview has built the readers.
        Camera2Wrapper.camera2Helper.prepare(this.rawCapture ? this.rawSurface : this.yuvSurface);
        final String backCameraId = Camera2Wrapper.camera2Helper.getBackCameraId();
        // With no id from getBackCameraId, an error is reported and no camera is opened.
        if (backCameraId != null) {
            if (this.rawReader != null) {
                // Every surface a request targets must be a session output, so the raw surface
                // joins the list only when the raw reader exists, as in startRepeatingRequest.
                this.openCamera(backCameraId, Arrays.asList(this.previewSurface, this.yuvReader.getSurface(), this.rawReader.getSurface()));
            }
            else {
                this.openCamera(backCameraId, Arrays.asList(this.previewSurface, this.yuvReader.getSurface()));
            }
        }
        else {
            this.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
        }
    }

    /**
     * Returns without effect until both device and session exist; called when the session is
     * configured and when noise reduction changes.
     */
    private void startRepeatingRequest(CameraDevice device, CameraCaptureSession session) {

        if (device == null || session == null) { return; }

        try {
            // Each call starts from a fresh preview template and replaces the builder that
            // handleAutoFocus updates.
            this.requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            this.requestBuilder.addTarget(this.previewSurface);
            if (this.yuvReader != null) {
                this.requestBuilder.addTarget(this.yuvReader.getSurface());
            }
            if (this.rawReader != null) {
                this.requestBuilder.addTarget(this.rawReader.getSurface());
            }
            if (this.noiseReduction) {
                this.requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            }
            else {
                this.requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }
            // Edge enhancement is turned off only where the helper reports back-camera edge
            // support.
            if (Camera2Wrapper.camera2Helper.isBackEdgeSupported()) {
                this.requestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
            }
            
            // Auto exposure and continuous-picture autofocus are the baseline that
            // triggerCenterFocus temporarily swaps through the queue.
            this.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            this.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            session.setRepeatingRequest(this.requestBuilder.build(), this.captureCallback, this.getHandler());
        }
        catch (CameraAccessException e) {
            // Both failures report an access error and tear down session, device and thread
            // through close().
            this.onError(e, CameraHelper.CameraError.Error_Access_Exception);
            this.close();
        }
        catch (IllegalStateException e) {
            this.onError(e, CameraHelper.CameraError.Error_Access_Exception);
            this.close();
        }
    }
    
    void setMaxImageBuffers(final int maxImageBuffers) {
        this.maxImageBuffers = maxImageBuffers;
    }
    
    int getMaxImageBuffers() {
        return this.maxImageBuffers;
    }
    
    @Override
    public int getOrientation() {
        return Camera2Wrapper.camera2Helper.getPreviewRotation();
    }
    
    @Override
    public int getSensorToDeviceRotation(final int orientation) {
        return Camera2Wrapper.camera2Helper.computeImageRotation(orientation);
    }

    @Override
    public int getAdjustedRotation() {
        return camera2Helper.getDisplayRotation();
    }

    @Override
    public void setPreviewSize(@NonNull Point previewSize) {
        super.setPreviewSize(previewSize);
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return true;
    }
    
    @Override
    public boolean isTorchSupported() {
        // Answered by the first entry of the helper's flashSupported array; a null array means no
        // torch.
        if (Camera2Wrapper.camera2Helper.flashSupported != null) {
            return Camera2Wrapper.camera2Helper.flashSupported[0];
        }
        return false;
    }
    
    @Override
    @RequiresPermission("android.permission.CAMERA")
    public void setTorch(final boolean torchOn) {
        // The flash change is queued, not sent, and takes effect once a later result with an AF
        // state drains it; torchOn reflects the request at once.
        this.pendingRequests.add(new PendingRequest(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        this.torchOn = torchOn;
    }
    
    @Override
    public boolean isTorchOn() {
        return this.torchOn;
    }
    
    @Override
    public void triggerCenterFocus() {
        // Queues two entries. With an empty queue, result n switches the AF mode to AUTO and
        // result n+1 restores CONTINUOUS_PICTURE.
        this.pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO));
        this.pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }
    
    @Override
    public void triggerAutoFocus() {
        // Same as triggerCenterFocus, with any SecurityException ignored.
        try {
            this.triggerCenterFocus();
        }
        catch (SecurityException ex) {}
    }
    
    @Nullable
    @Override
    public Metadata getMetadata() {
        // Null before the first capture result or when the helper has no back camera id;
        // Integer.valueOf throws NumberFormatException for a non-numeric id.
        if (this.lastResult == null || Camera2Wrapper.camera2Helper == null) {
            return null;
        }
        final String backCameraId = Camera2Wrapper.camera2Helper.getBackCameraId();
        if (backCameraId != null) {
            return new Metadata(this.lastResult, Camera2Wrapper.camera2Helper, Integer.valueOf(backCameraId));
        }
        return null;
    }

    /**
     * The session is closed before the device. The queue is cleared so stale torch or focus
     * changes do not reach a later session, and quitSafely lets messages already due finish. Any
     * exception is swallowed and skips the steps after it.
     */
    public void close() {
        if (this.handler != null) {
            final Handler handler = this.handler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(this);
                    }
                    catch (Exception ex) {}
                }
            });
        }
        try {
            if (this.captureSession != null) {
                this.captureSession.close();
                this.captureSession = null;
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            this.pendingRequests.clear();
            this.backgroundThread.quitSafely();
            this.handler = null;
            this.backgroundThread = null;
        }
        catch (Exception ex) {}
    }
    
    @Override
    protected void onError(@Nullable final Throwable t, @NonNull final CameraHelper.CameraError showError) {
        // Logs only when a throwable is given; the error reaches cameraHelper only if it is set.
        if (t != null) {
            Log.e(TAG, "Camera Error", t);
        }
        if (this.cameraHelper != null) {
            this.cameraHelper.showError(showError);
        }
    }
    
    @Override
    protected void onCameraClosed() {
    }
    
    public void setSurface(@NonNull final Surface previewSurface) {
        // startPreview, startCamera and startRepeatingRequest all read this surface, so it is set
        // before startPreview.
        this.previewSurface = previewSurface;
    }
    
    void setFrameListeners(final FrameThrottle yuvListener, final FrameThrottle rawListener) {
        // Either may be null; that format's reader then takes no frames.
        this.yuvListener = yuvListener;
        this.rawListener = rawListener;
    }
    
    @Override
    public boolean startPreview() {
        // Reads the shared instance; without a camera object, or when the helper cannot prepare
        // the preview surface, nothing is set up and false is returned.
        final CameraWrapperBase camera2Wrapper = Camera2Wrapper.get();
        CameraHelper cameraObject;
        if (camera2Wrapper != null) {
            cameraObject = camera2Wrapper.getCameraObject();
        }
        else {
            cameraObject = null;
        }
        if (cameraObject != null && Camera2Wrapper.camera2Helper.prepare(this.previewSurface)) {
            // previewSize is static and is read by setupYuvReader and
            // DeviceStateCallback.onOpened.
            CameraWrapperBase.previewSize = cameraObject.getConfiguredResolution(0);
            CameraWrapperBase.previewFormat = ImageFormat.YUV_420_888;
            this.loadSettings(cameraObject);
            // The readers' listeners run on the background thread, so it is started first.
            if (this.backgroundThread == null) {
                (this.backgroundThread = new HandlerThread(Camera2Wrapper.TAG)).start();
                this.handler = new Handler(this.backgroundThread.getLooper());
            }
            this.setupYuvReader();
            // A raw reader needs both the imageFormat=raw setting and camera level Camera2_Raw.
            if (this.rawCapture && cameraObject.getCameraLevel() == CameraHelper.CameraLevel.Camera2_Raw) {
                this.setupRawReader();
            }
            // The camera opens later from the scanner callback, so true means setup has started,
            // not that the camera is open; isPreviewing tells that.
            this.scanMedia();
            return true;
        }
        return false;
    }
    
    @Override
    public void stopPreview() {
        // Stops session, device and thread before the readers they feed are closed.
        this.close();
        // The next startPreview builds new readers, so these are closed.
        if (this.yuvReader != null) {
            this.yuvReader.close();
            this.yuvReader = null;
        }
        if (this.rawReader != null) {
            this.rawReader.close();
            this.rawReader = null;
        }
        Camera2Wrapper.camera2Helper.reset();
        if (this.mediaScanner != null) {
            this.mediaScanner.disconnect();
            this.mediaScanner = null;
        }
    }

    @Nullable
    public String getCameraId() {
        return Camera2Wrapper.camera2Helper.getBackCameraId();
    }

    public boolean getNoiseReduction() {
        return this.noiseReduction;
    }

    public void setNoiseReduction(boolean value) {
        // Only a change restarts the request. Without a session, startRepeatingRequest does
        // nothing. setupYuvReader resets the flag to false, so a value set before startPreview
        // does not survive it.
        if(value != this.noiseReduction)
        {
            this.noiseReduction = value;

            startRepeatingRequest(getCameraDevice(), getCaptureSession());
        }
    }

    public boolean isPreviewing() {
        // True only after both onOpened and onConfigured have run, and false again after onClosed
        // or close().
        return this.getCameraDevice() != null && this.getCaptureSession() != null;
    }

    static {
        // Runs at class load, so the helper is built with whatever previewSize held then, before
        // any startPreview.
        camera2Helper = new CameraCharacteristicsReader(CameraWrapperBase.previewSize, ImageFormat.YUV_420_888);
        Camera2Wrapper.sensitivityThreshold = 70;
    }
}
