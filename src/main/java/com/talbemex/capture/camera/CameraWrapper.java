/*
 * Drives one camera1 device from a dedicated handler thread. Public calls such as open, close,
 * startPreview, setTorch and the focus triggers only post messages to the worker, and every driver
 * call runs there in posting order. The worker tracks a closed/open/previewing state and ignores
 * commands that do not fit it. For example, buffers are installed only while previewing. Messages
 * posted before the worker's looper exists are queued and replayed first. Driver parameters are
 * cached in one field that most worker methods refresh and the public getters read, and close()
 * blocks its caller until the worker signals a semaphore.
 */
package com.talbemex.capture.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.capture.camera.blacklist.TorchBlacklist;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Wrapper class for the camera1 API.
 */

public class CameraWrapper extends CameraWrapperBase implements android.hardware.Camera.AutoFocusCallback {

    private static final String TAG = "CameraWrapper";

    /**
     * Last value passed to setDisplayOrientation, static so it outlives the instance's camera. -1
     * means nothing has been applied since the last release, which forces the next update to call
     * the driver.
     */
    private static int s_lastDisplayOrientation = -1;

    /**
     * Handler thread that owns every driver call; it is created and started once in the
     * constructor and never replaced.
     */
    private CameraWorker worker = null;

    // camera variables
    private PixelFormat pixelFormat = null;
    /**
     * Preview size read back from the driver at the end of openCamera; installPreviewCallback
     * sizes its buffers from it.
     */
    private Camera.Size cameraPreviewSize;

    /**
     * One frame callback reused across preview sessions; installPreviewCallback passes it the
     * format and size each time buffers are requested.
     */
    private final PreviewFrameCallback previewCallback;

    private Camera camera = null;
    /**
     * True only between a successful camera.startPreview and the next stopCameraPreview. The
     * worker state can read previewing while this is false if startPreview threw.
     */
    private boolean previewing;

    /**
     * Set by requestTorch and cleared only once applyTorchState has pushed the flash mode to the
     * driver. A torch request made while closed is therefore kept and applied when preview starts.
     */
    private boolean torchPending = false;
    /**
     * Wanted torch state; stopCameraPreview resets it to off together with the pending flag.
     */
    private boolean torchOn = false;
    /**
     * Set when a center focus has switched to auto mode, telling onAutoFocus to restore
     * savedFocusMode when that cycle ends.
     */
    private boolean focusRestorePending = false;
    /**
     * Focus mode captured just before a center focus, put back by onAutoFocus.
     */
    private String savedFocusMode;

    /**
     * Computed once per open from the supported focus modes; both focus triggers do nothing while
     * it is false.
     */
    private boolean autoFocusSupported = false;

    // helps protect us at times that camera is null
    private boolean torchSupported;
    /**
     * Becomes true after the first complete open and is never reset on release, so from then on
     * isTorchSupported returns the value stored at open time.
     */
    private boolean parametersLoaded = false;
    /**
     * Cached driver parameters shared by the public getters. fetchParameters overwrites it on
     * every read, openCamera and the setters on writes, and releaseCamera sets it to null.
     */
    private Camera.Parameters parameters;

    /**
     * Bundles the arguments of open() so they travel to the worker as one message object.
     */
    private class OpenRequest {
        SurfaceTexture texture;
        ViewGroup container;
        Handler handler;
    }

    /**
     * A message posted before the worker's handler existed, kept until onLooperPrepared replays
     * it.
     */
    private class CameraMessage {
        final int what;
        final Object obj;

        CameraMessage(int _what, Object _obj){
            what = _what;
            obj = _obj;
        }
    }

    /**
     * Serialises camera work on one looper thread. Request methods post messages, the handler maps
     * them to commands, and dispatchCommand runs a command only if the current state allows it.
     */
    private class CameraWorker extends HandlerThread {

        /**
         * CLOSED until an open succeeds, OPEN with a camera but no preview, PREVIEWING after a
         * start-preview command.
         */
        private static final int STATE_CLOSED = 0;
        private static final int STATE_OPEN = 1;
        private static final int STATE_PREVIEWING = 2;

        // commands handled by dispatchCommand()
        private static final int CMD_OPEN = 0;
        private static final int CMD_START_PREVIEW = 1;
        private static final int CMD_DISPLAY_ORIENTATION = 2;
        private static final int CMD_REQUEST_BUFFERS = 3;
        private static final int CMD_AUTO_FOCUS = 4;
        private static final int CMD_CENTER_FOCUS = 5;
        private static final int CMD_TORCH = 6;
        private static final int CMD_STOP_PREVIEW = 7;
        private static final int CMD_CLOSE = 8;

        // messages posted to the worker handler
        private static final int MSG_START_PREVIEW = 1;
        private static final int MSG_STOP_PREVIEW = 2;
        private static final int MSG_DISPLAY_ORIENTATION_CHANGED = 3;
        private static final int MSG_OPEN_REQUEST = 4;
        private static final int MSG_CLOSE_REQUEST = 7;
        private static final int MSG_REQUEST_BUFFERS_REQUEST = 8;
        private static final int MSG_AUTO_FOCUS_REQUEST = 9;
        private static final int MSG_CENTER_FOCUS_REQUEST = 10;
        private static final int MSG_TORCH_REQUEST = 11;

        /**
         * Read and written only on the worker thread, inside dispatchCommand.
         */
        private int state;
        /**
         * One-permit semaphore used as a mutex so postCommand and onLooperPrepared never
         * interleave; otherwise a message could be queued after the queue was drained and never be
         * sent.
         */
        private final Semaphore lock;
        private Handler handler;

        /**
         * Holds messages posted before the looper was ready, in arrival order.
         */
        private final ConcurrentLinkedQueue<CameraMessage> pendingMessages;
        private final CameraWrapper owner;

        /**
         * The worker starts CLOSED; its handler is created later, in onLooperPrepared, once
         * start() has run the thread.
         */
        CameraWorker(CameraWrapper _owner) {
            super("CameraWorkerThread");

            owner = _owner;
            state = STATE_CLOSED;

            lock = new Semaphore(1);
            pendingMessages = new ConcurrentLinkedQueue<>();
        }

        /**
         * Applies one command against the state machine. Each state accepts its own set of
         * commands and ignores the rest, and the state changes only after the owner's method has
         * run (for open, only if it succeeded). For example, a request-buffers command while OPEN
         * does nothing, so configureCameraBuffers has to follow startPreview.
         */
        private void dispatchCommand(int message, @Nullable Object obj){
            boolean handled = false;
            switch (state){
                case STATE_CLOSED:{
                    switch (message){
                        case CMD_OPEN:{
                            if(obj != null){
                                OpenRequest req = (OpenRequest)obj;
                                // When openCamera returns false it has already released any camera
                                // it opened, so the state stays CLOSED.
                                handled = owner.openCamera(req.texture, req.container, req.handler);
                                if(handled){
                                    state = STATE_OPEN;
                                }
                            }
                        } break;

                        // While closed, the torch request only records the wanted state, because
                        // applyTorchState needs an open camera.
                        case CMD_TORCH: {
                            if(obj != null) {
                                handled = true;
                                owner.requestTorch((boolean) obj);
                            }
                        }
                    }
                } break;

                case STATE_OPEN:{
                    switch (message){
                        // Close is accepted only in OPEN. The semaphore comes from close(), and
                        // releaseCamera releases it once the camera is freed.
                        case CMD_CLOSE:{
                            if(obj != null){
                                handled = true;
                                owner.releaseCamera((Semaphore)obj);
                                state = STATE_CLOSED;
                            }
                        } break;

                        case CMD_START_PREVIEW: {
                            handled = true;
                            owner.startCameraPreview();
                            // The state moves to PREVIEWING even when startCameraPreview fails and
                            // leaves previewing false.
                            state = STATE_PREVIEWING;
                        } break;

                        case CMD_DISPLAY_ORIENTATION: {
                            if(obj != null) {
                                handled = true;
                                owner.updateDisplayOrientation();
                            }
                        } break;

                        case CMD_TORCH: {
                            if(obj != null) {
                                handled = true;
                                owner.requestTorch((boolean) obj);
                            }
                        }
                    }
                } break;

                case STATE_PREVIEWING:{
                    switch (message){
                        case CMD_DISPLAY_ORIENTATION: {
                            if(obj != null) {
                                handled = true;
                                owner.updateDisplayOrientation();
                            }
                        } break;

                        // Allocates preview buffers and installs the frame callback; accepted only
                        // in this state.
                        case CMD_REQUEST_BUFFERS:{
                            handled = true;
                            owner.installPreviewCallback();
                        } break;

                        case CMD_TORCH: {
                            if(obj != null) {
                                handled = true;
                                owner.requestTorch((boolean) obj);
                            }
                        } break;

                        // Returning to OPEN lets the camera be restarted or closed.
                        case CMD_STOP_PREVIEW:{
                            handled = true;
                            owner.stopCameraPreview();
                            state = STATE_OPEN;
                        } break;

                        case CMD_AUTO_FOCUS:{
                            handled = true;
                            owner.triggerAutoFocusInternal();
                        } break;

                        case CMD_CENTER_FOCUS:{
                            handled = true;
                            owner.triggerCenterFocusInternal();
                        } break;
                    }
                } break;
            }

            // A close that no state accepted, for instance one arriving while closed or
            // previewing, still releases its semaphore so the thread blocked in close() returns.
            if((!handled)&&(message==CMD_CLOSE)){
                Semaphore signal = (Semaphore)obj;
                if(signal != null) {
                    signal.release();
                }
            }
        }

        /**
         * Sends straight to the handler once it exists and queues otherwise. Both paths run under
         * the lock, so a message can never slip in ahead of the replayed queue.
         */
        private void postCommand(int message, Object data){
            try {
                lock.acquire();
                if(handler != null){
                    handler.obtainMessage(message, data).sendToTarget();
                }
                else{
                    pendingMessages.add(new CameraMessage(message, data));
                }
            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
            finally {
                lock.release();
            }
        }

        /**
         * Runs on the worker thread before its loop starts. It creates the handler and replays
         * queued messages while holding the same lock postCommand takes, so any message posted
         * meanwhile waits and lands after the replayed ones.
         */
        @Override
        @SuppressLint("HandlerLeak")
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            try {
                lock.acquire();
                // Every branch runs on this thread, so the owner's @WorkerThread methods are
                // reached only from here.
                handler = new Handler(getLooper()){
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        switch (msg.what){
                            case MSG_START_PREVIEW:
                            {
                                dispatchCommand(CMD_START_PREVIEW, null);
                            }
                            break;
                            case MSG_STOP_PREVIEW:
                            {
                                dispatchCommand(CMD_STOP_PREVIEW, null);
                            }
                            break;
                            case MSG_DISPLAY_ORIENTATION_CHANGED:
                            {
                                dispatchCommand(CMD_DISPLAY_ORIENTATION, null);
                            }
                            break;
                            case MSG_OPEN_REQUEST:
                            {
                                OpenRequest data = (OpenRequest)msg.obj;
                                dispatchCommand(CMD_OPEN, data);
                            }
                            break;
                            case MSG_CLOSE_REQUEST:
                            {
                                dispatchCommand(CMD_CLOSE, msg.obj);
                            }
                            break;
                            case MSG_REQUEST_BUFFERS_REQUEST:
                            {
                                dispatchCommand(CMD_REQUEST_BUFFERS, null);
                            }
                            break;
                            case MSG_AUTO_FOCUS_REQUEST:
                            {
                                dispatchCommand(CMD_AUTO_FOCUS, null);
                            }
                            break;
                            case MSG_CENTER_FOCUS_REQUEST:
                            {
                                dispatchCommand(CMD_CENTER_FOCUS, null);
                            }
                            break;
                            case MSG_TORCH_REQUEST:
                            {
                                dispatchCommand(CMD_TORCH, msg.obj);
                            }
                            break;
                            default: {
                                super.dispatchMessage(msg);
                            }
                        }
                    }
                };

                //poll through messages that may have been sent before the handler was created
                CameraMessage next;
                // Drains the queue in arrival order so early requests run before anything posted
                // later.
                while(true){
                    next = pendingMessages.poll();

                    if(next == null){
                        break;
                    }

                    handler.obtainMessage(next.what, next.obj).sendToTarget();
                }
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            finally {
                lock.release();
            }
        }

        void requestStartPreview(){
            postCommand(MSG_START_PREVIEW, null);
        }

        void requestStopPreview(){
            postCommand(MSG_STOP_PREVIEW, null);
        }

        void requestBuffers(){
            postCommand(MSG_REQUEST_BUFFERS_REQUEST, null);
        }

        /**
         * Drops queued start-preview and open messages so a close is not preceded by a stale open
         * or restart. If the handler does not exist yet, the removal throws and is skipped, and
         * the queued messages are replayed before the close.
         */
        void requestClose(Semaphore signal){
            //drop pending start preview and open requests
            try{
                handler.removeMessages(MSG_START_PREVIEW);
                handler.removeMessages(MSG_OPEN_REQUEST);
            }
            catch (NullPointerException e){
                e.printStackTrace();
            }
            postCommand(MSG_CLOSE_REQUEST, signal);
        }

        void requestOpen(OpenRequest request){
            postCommand(MSG_OPEN_REQUEST, request);
        }

        void requestAutoFocus(){
            postCommand(MSG_AUTO_FOCUS_REQUEST, null);
        }

        void requestCenterFocus(){
            postCommand(MSG_CENTER_FOCUS_REQUEST, null);
        }

        void requestTorch(boolean on){
            postCommand(MSG_TORCH_REQUEST, on);
        }
    }

    /**
     * Private; the only instance comes from create(). Starting the worker here lets messages be
     * posted at once, and they are queued until its looper is ready.
     */
    private CameraWrapper() {
        camera = null;
        previewing = false;

        previewCallback = new PreviewFrameCallback();
        focusState = FocusState.Focused;

        worker = new CameraWorker(this);
        worker.start();
    }

    @Nullable
    public static CameraWrapper get(){
        // Null until create() has run; the cast throws if the base instance is some other
        // subclass.
        return (CameraWrapper)CameraWrapperBase.instance;
    }

    @NonNull
    public static CameraWrapper create(){
        // Later calls return the existing instance and start no further worker.
        if(CameraWrapperBase.instance == null){
            CameraWrapperBase.instance = new CameraWrapper();
        }

        return (CameraWrapper)CameraWrapperBase.instance;
    }

    /**
     * Sets the preview display orientation from camera 0's sensor orientation with display
     * rotation fixed at 0, so the result is the sensor orientation kept in 0..359. For example,
     * 270 gives (270 - 0 + 360) % 360 = 270. The driver is called only when the value changes or
     * after a release has reset the cache.
     */
    @WorkerThread
    private void updateDisplayOrientation() {
        if(camera == null){
            return;
        }

        int rotation = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 is the same id openCamera opens.
        Camera.getCameraInfo(0, info);

        int result = (info.orientation - rotation + 360) % 360;

        if((s_lastDisplayOrientation == -1) || (result != s_lastDisplayOrientation)){
            this.camera.setDisplayOrientation(result);
            s_lastDisplayOrientation = result;
        }
    }

    /**
     * -1 before the first open and after each close.
     */
    @Override
    public int getOrientation() {
        return s_lastDisplayOrientation;
    }

    /**
     * Ignores its argument and reports no rotation.
     */
    @Override
    public int getSensorToDeviceRotation(int orientation) {
        return 0;
    }

    /**
     * Reads the driver directly rather than the cache, so it needs an open camera.
     */
    @Override
    public int getPreviewFormat() {
        return camera.getParameters().getPreviewFormat();
    }

    /**
     * Before the first full open, this computes support from any cached parameters; afterwards it
     * returns the value stored by openCamera, which is false after a failed acquisition.
     */
    @Override
    public boolean isTorchSupported() {
        boolean retVal = this.torchSupported;
        if (!this.parametersLoaded && this.parameters != null) {
            retVal = this.supportsTorch(this.parameters);
        }
        return retVal;
    }

    /**
     * @param params Camera params to check for torch support.
     * @return True if the params offer the torch flash mode and the device is not blacklisted.
     */
    private boolean supportsTorch(Camera.Parameters params) {
        // A null mode list or any exception from the driver counts as no torch.
        boolean hasTorchMode;
        try {
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes == null) {
                return false;
            }
            hasTorchMode = flashModes.contains("torch");
        }
        catch(Exception e) {
            return false;
        }
        if (!hasTorchMode) {
            return false;
        }
        // Even with torch mode listed, the final answer comes from the device-model check.
        return TorchBlacklist.isSupported(android.os.Build.MODEL);
    }

    /**
     * Pushes the wanted torch state to the driver when one is pending. The pending flag stays set
     * if the camera is closed, parameters can't be read or setParameters throws, so a later
     * startCameraPreview retries.
     */
    @WorkerThread
    private void applyTorchState() {
        if(torchPending) {
            try {
                if(camera != null) {
                    Camera.Parameters params = fetchParameters();
                    if (params != null) {
                        if (this.torchOn) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }

                        // Cancels any running focus cycle before the parameters change.
                        camera.cancelAutoFocus();
                        camera.setParameters(params);
                        if(uiHandler != null) {
                            // torch state changed
                            uiHandler.sendEmptyMessage(100);
                        }
                        // Cleared only after setParameters succeeded, and params becomes the new
                        // cache.
                        torchPending = false;
                        this.parameters = params;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to set camera parameters");
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers from the cached parameters without touching the driver, so it is false while closed
     * and reflects the flash mode of the last read or write.
     */
    @Override
    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean isTorchOn() {
        boolean bIsOn = false;
        try {
            if(this.parameters == null) {
                return bIsOn;
            }

            String strFlash = this.parameters.getFlashMode();

            if(strFlash == null)
                return bIsOn;

            if(strFlash.isEmpty())
                return bIsOn;

            // Case-insensitive match; any other mode, such as off or auto, counts as not on.
            if(strFlash.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                bIsOn = true;
            }
            else {
                bIsOn = false;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "CameraWrapper.IsTorchOn", e);
            bIsOn = false;
        }

        return bIsOn;
    }

    /**
     * Only posts a request; the worker stops preview only if it is in PREVIEWING.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void stopPreview(){
        worker.requestStopPreview();
    }

    /**
     * Tests availability by opening and immediately releasing the default camera. Camera.open()
     * returns null when there is no back-facing camera and throws when the camera is busy or
     * denied, and both cases count as unavailable.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    private static boolean probeCamera(){
        boolean retVal = false;
        try {
            Camera cam = Camera.open();
            if (cam != null) {
                cam.release();
                retVal = true;
            }
        }
        catch (RuntimeException ex) {
            retVal = false;
        }

        return retVal;
    }

    @SuppressLint("MissingPermission")
    static boolean hasCameraFeature(Context ctx){
        boolean retVal = false;
        // FEATURE_CAMERA_ANY exists from API 17, so older releases fall back to the
        // open-and-release probe, which needs the camera permission and a free camera.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            retVal = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
        else{
            retVal = probeCamera();
        }
        return retVal;
    }

    /**
     * Runs on the worker thread only. It returns true if a camera is already open, and false after
     * reporting a failure through errorHandler and releasing any camera it opened.
     */
    @WorkerThread
    private boolean openCamera(SurfaceTexture texture, ViewGroup viewGroup, Handler errorHandler){
        //shouldn't be called if the Camera is already open
        if(camera != null){
            //a little defensive programming
            Log.e(TAG, "Attempting to open camera that is already open.");
            // Returning true keeps the worker in OPEN with the camera already held.
            return true;
        }

        Context context = SdkInitProvider.getAppContext();
        // A UI handler set before this open request runs is dropped, so torch and preview-failure
        // notices reach only a handler set afterwards.
        this.uiHandler = null;

        // Retry a few times until the camera can be acquired.
        boolean isCameraAcquired = false;
        if (hasCameraFeature(context)) {
            // Up to three attempts, with exceptions from Camera.open treated as a null camera.
            // Each failure, the third included, sleeps one second on the worker, so a busy camera
            // delays the CAMERA_NOT_AVAILABLE report by about three seconds.
            for (int i = 0; i < 3; i++) {
                try {
                    camera = Camera.open(0);

                } catch (Exception e) {}
                if (camera == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                } else {
                    isCameraAcquired = true;
                    break;
                }
            }

        }

        // Also reached with no attempt at all when the device reports no camera.
        if (!isCameraAcquired) {
            Log.e(TAG, "Couldn't acquire camera");
            this.torchSupported = false;
            errorHandler.obtainMessage(CameraTextureView.CAMERA_NOT_AVAILABLE).sendToTarget();
            return false;
        }

        Camera.Parameters parameters = null;
        try {
            // The helper may adjust the driver's parameters for camera 0. Any exception here ends
            // the open, including one from the helper not having been set.
            parameters = (Camera.Parameters) cameraHelper.getCameraParameters(0, camera.getParameters());
        }
        catch (Exception ex) {
            // Something happened with camera startup
            Log.e(TAG, "Error getting camera parameters");
            errorHandler.obtainMessage(CameraTextureView.CAMERA_CONFIGURATION_FAILED).sendToTarget();
            // The state stays closed, so the camera opened above is released here.
            releaseCamera(new Semaphore(0));
            return false;
        }

        //set focus mode if available
        if (this.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        //get the pixel format info
        pixelFormat = new PixelFormat();
        // Bits per pixel of the chosen preview format; installPreviewCallback uses it to size
        // frame buffers.
        PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);

        //set parameters
        camera.setParameters(parameters);

        try {
            // Set after the main parameters were applied and in its own try, so a driver that
            // rejects this key keeps the earlier settings and the open continues.
            parameters.set("denoise", "denoise-off");
            camera.setParameters(parameters);
        }
        catch (Throwable e) {
            Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", e);
        }

        // Runs now because updateDisplayOrientation returns early while camera is null.
        updateDisplayOrientation();

        //set preview texture
        try
        {
            // Stops any running preview before the target texture is swapped.
            camera.stopPreview();
            camera.setPreviewTexture(texture);
        }
        catch(IOException e) {
            // Only report the error if we're still trying to set up the same texture.
            if (isPreviewTexture(texture)) {
                errorHandler.obtainMessage(102).sendToTarget();
                if (cameraHelper != null) cameraHelper.showError(CameraHelper.CameraError.Error_IO_Exception);
                e.printStackTrace();
            }
            // Released whether or not the error was reported. No thread waits on the new
            // semaphore, so its release has no further effect.
            releaseCamera(new Semaphore(0));
            return false;
        }

        // Re-reads the parameters after every setParameters call so the format, size and
        // capability flags below describe the driver's current settings; this also refreshes the
        // cache.
        parameters = fetchParameters();

        //save frame format
        CameraWrapperBase.previewFormat = parameters.getPreviewFormat();
        this.cameraPreviewSize = parameters.getPreviewSize();

        // Focus support is fixed here for this session, and both focus triggers check only this
        // flag.
        this.autoFocusSupported = this.isAutoFocusSupported();
        this.torchSupported = this.supportsTorch(parameters);

        // From now on, isTorchSupported returns torchSupported directly.
        this.parametersLoaded = true;
        this.parameters = parameters;

        // Listeners run on the worker thread while the list lock is held, so add and remove calls
        // from other threads wait until the loop ends. A throwing listener does not stop the rest.
        synchronized (cameraListeners) {
            for(CameraNotifyListener i : cameraListeners) {
                try {
                    i.onCameraAvailable();
                }
                catch(Exception ex) {
                    //protect ourselves from the listener not being implemented correctly
                }
            }
        }

        return true;
    }

    @Override
    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean startPreview(){
        // Returns true as soon as the request is posted, before the preview has started and even
        // if it later fails.
        worker.requestStartPreview();
        return true;
    }

    @Override
    protected boolean isCamera2WrapperObject() {
        return false;
    }

    /**
     * Does nothing unless previewing, and the focus cancel is allowed to fail since the preview
     * stops anyway. It also forgets any torch request, so the next start does not reapply the
     * torch.
     */
    @WorkerThread
    private void stopCameraPreview(){
        if((camera != null)&&(previewing)){
            try {
                this.camera.cancelAutoFocus();
            } catch (Exception e) {

            }
            // Detaches the frame callback so no frames arrive after the stop.
            this.camera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.previewing = false;
            this.torchOn = false;
            this.torchPending = false;
        }
    }

    /**
     * Ignored while closed or already previewing. Once preview runs, any earlier torch request is
     * applied. On failure the UI handler receives message 103 and previewing stays false.
     */
    @WorkerThread
    private void startCameraPreview(){
        if((camera == null)||(previewing)){
            return;
        }

        try{
            camera.startPreview();
            previewing = true;

            if (this.torchPending) {
                this.applyTorchState();
            }
        }
        catch (RuntimeException e){
            if(uiHandler != null) {
                uiHandler.obtainMessage(103).sendToTarget();
            }
            e.printStackTrace();
        }
    }

    /**
     * Needs an open camera in preview; it uses pixelFormat from open and the read-back size. Each
     * frame buffer holds width × height × bitsPerPixel / 8 bytes, so 640×480 at 12 bits per pixel
     * gives 3,686,400 / 8 = 460,800 bytes.
     */
    @WorkerThread
    private void installPreviewCallback(){
        if((camera == null)||(previewing == false)){
            return;
        }
        this.previewCallback.setPreviewSize(previewFormat, this.cameraPreviewSize);

        // create preview buffers
        int bitsPerFrame = this.cameraPreviewSize.height * this.cameraPreviewSize.width * this.pixelFormat.bitsPerPixel;
        int bufferCount = 0;
        int iFrameSize = bitsPerFrame / 8;
        // Three buffers are queued. A buffer that can't be allocated triggers a GC and is skipped.
        for (int i = 0; i < 3; i++) {
            byte[] callbackBuffer = null;
            try {
                callbackBuffer = new byte[iFrameSize];
            } catch (OutOfMemoryError outofmemoryerror) {
                System.gc();
            }
            if(callbackBuffer != null){
                bufferCount++;
                camera.addCallbackBuffer(callbackBuffer);
            }
        }

        // If no buffer could be allocated, this falls back to the unbuffered callback, so frames
        // still arrive.
        if(bufferCount == 0){
            camera.setPreviewCallback(previewCallback);
        }
        else {
            // In buffered mode the driver fills only queued buffers, so frames are delivered only
            // while one is free.
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
    }

    /**
     * Posts a buffers request, which takes effect only if the worker is previewing when it runs;
     * call it after startPreview.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void configureCameraBuffers(){
        worker.requestBuffers();
    }

    /**
     * Frees the camera and clears the orientation cache and cached parameters. The semaphore is
     * released only when a camera was actually held.
     */
    @WorkerThread
    private void releaseCamera(@NonNull Semaphore lock){
        if (this.camera != null) {
            try {
                this.camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.camera.release();
            this.camera = null;
            // Resetting to -1 forces setDisplayOrientation on the next open.
            s_lastDisplayOrientation = -1;
            this.parameters = null;
            lock.release();
        }
    }

    /**
     * Blocks the calling thread until the worker has handled the close, so it must not run on the
     * worker thread itself. The camera is freed only if the worker is OPEN at that point; while
     * previewing, the close just ends the wait, so stopPreview must come first.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void close() {
        Semaphore lock = new Semaphore(0);
        worker.requestClose(lock);

        try {
            // An interrupt ends the wait early, possibly before the camera has been released.
            lock.acquire();
        }
        catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. Failures arrive later as errorHandler messages, and success as
     * onCameraAvailable on the registered listeners.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public void open(@NonNull SurfaceTexture texture, @NonNull ViewGroup viewGroup, @NonNull Handler errorHandler)
    {
        OpenRequest request = new OpenRequest();
        request.texture = texture;
        request.container = viewGroup;
        request.handler = errorHandler;

        worker.requestOpen(request);
    }

    /*****************************************************
     ******************** PreviewSize ********************
     *****************************************************/

    @Override
    @Nullable
    public Point getPreviewSizeAsPoint() {
        // Built from the cached parameters, so it is null while closed; each call allocates a new
        // Point.
        if(this.parameters == null) {
            return null;
        }
        else {
            return new Point(this.parameters.getPreviewSize().width, this.parameters.getPreviewSize().height);
        }
    }

    @WorkerThread
    private boolean isAutoFocusSupported() {
        return this.isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Each call re-reads parameters from the driver, refreshing the cache. It returns false when
     * closed, when the mode list is null or empty, or when the read throws.
     */
    @WorkerThread
    private boolean isFocusModeSupported(@NonNull String strFocusMode) {
        boolean bSupported = false;
        try {
            if(camera != null) {
                Camera.Parameters params = fetchParameters();
                if(params != null) {
                    List<String> focusModeList = params.getSupportedFocusModes();
                    if((focusModeList != null) && (focusModeList.size() > 0)) {
                        bSupported = focusModeList.contains(strFocusMode);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
        }

        return bSupported;
    }

    /**
     * Only posts a request; it runs on the worker only while previewing.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerAutoFocus() {
        worker.requestAutoFocus();
    }

    /**
     * Cancels any running cycle first so the new cycle starts cleanly and onAutoFocus reports it.
     */
    @WorkerThread
    private void triggerAutoFocusInternal() {
        try{
            if(autoFocusSupported){
                if((camera != null)){
                    camera.cancelAutoFocus();
                    camera.autoFocus(this);
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * Only posts a request; it runs on the worker only while previewing.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void triggerCenterFocus() {
        worker.requestCenterFocus();
    }

    /**
     * One-shot focus: saves the current mode, switches to auto and starts a cycle, and onAutoFocus
     * later puts the old mode back.
     */
    @WorkerThread
    private void triggerCenterFocusInternal() {
        try{
            if(autoFocusSupported){
                if((camera != null)){
                    camera.cancelAutoFocus();
                    // Set before autoFocus so the callback for this cycle knows it must restore.
                    this.focusRestorePending = true;
                    // Read from the driver so the saved mode is the live one; this also replaces
                    // the cache.
                    this.parameters = camera.getParameters();
                    this.savedFocusMode = parameters.getFocusMode();
                    setFocusModeInternal(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.autoFocus(this);
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "CameraWrapper.TriggerAutoFocus", e);
        }
    }

    /**
     * Applies a mode only if the driver lists it. Unsupported modes and a closed camera are
     * ignored, and on success the cache is updated.
     */
    @WorkerThread
    private void setFocusModeInternal(@NonNull String strFocusMode) {

        try {
            if( (this.isFocusModeSupported(strFocusMode) == false) || (this.camera == null) )
                return;

            Camera.Parameters params = fetchParameters();
            if(params != null) {
                params.setFocusMode(strFocusMode);
                this.camera.setParameters(params);
                this.parameters = params;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "CameraWrapper.SetFocusMode", e);
        }
    }

    /**
     * Accepted in every worker state; applyTorchState decides when the change reaches the driver.
     */
    @WorkerThread
    private void requestTorch(boolean on) {
        this.torchOn = on;
        this.torchPending = true;

        applyTorchState();
    }

    /**
     * Posts the request, which each worker state accepts.
     */
    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public void setTorch(boolean on) {
        worker.requestTorch(on);
    }

    /**
     * Reads parameters from the driver and stores them in the cache as a side effect. It returns
     * null when closed or when the driver throws, and leaves the cache unchanged in that case.
     */
    @WorkerThread @Nullable
    private Camera.Parameters fetchParameters() {
        try {
            if(camera == null) {
                return null;
            }

            parameters = camera.getParameters();
            return parameters;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Return the most recently used hard value of Camera.Parameters. Returns null until the camera
     * has been opened.
     *
     * @return Most recent parameters that were set in the native camera driver.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.CAMERA)
    @Nullable
    public Camera.Parameters getCachedParameters() {
        // Every fetchParameters call also refreshes this value, so it reflects the last read as
        // well as the last write, and it is null again after close.
        return parameters;
    }

    /*****************************************************
     ****************** Metadata Wrapper *****************
     *****************************************************/

    @Override
    @Nullable
    public Metadata getMetadata() {
        // Builds a new wrapper on each call over the cached parameters; null while closed.
        return this.parameters != null ? new Metadata(this.parameters) : null;
    }

    /**
     * Delivered on the worker's looper, where the camera was opened. It cancels the finished
     * cycle; after a center focus it restores the saved mode and runs one more cycle, whose
     * callback finds the flag clear and only cancels.
     */
    @WorkerThread
    public void onAutoFocus(boolean success, @NonNull android.hardware.Camera camera) {
        try {
            if(this.camera != null) {
                this.camera.cancelAutoFocus();

                //restore the previous focus mode before center focusing
                if (this.focusRestorePending) {
                    // Cleared before restarting so the follow-up cycle does not restore again.
                    this.focusRestorePending = false;
                    setFocusModeInternal(this.savedFocusMode);
                    this.camera.autoFocus(this);
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "CameraWrapper.onAutoFocus", e);
        }
    }
}
