package com.talbemex.capture.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

/**
 * <p>This view provides a preview of the SDK-bound camera instance.</p>
 *
 * <p>Camera start and stop requests are posted through a message handler;
 * when the view is detached, the camera is stopped directly in
 * {@link #onSurfaceTextureDestroyed(SurfaceTexture)}.</p>
 *
 * @see CameraSurfaceView
 */
class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener
{
    private CaptureThread captureThread = null;
    private ImageExchange helper = null;
    private CameraWrapper cameraWrapper = null;

    /**
     * While detached from the window, onSurfaceTextureDestroyed stops the camera directly instead
     * of through the handler.
     */
    private boolean detached = false;
    private int visibility = VISIBLE;

    /**
     * The screen receiver reads running to decide whether a screen event should start or stop the
     * camera.
     */
    boolean running;
    boolean previewStarted = false;
    /**
     * Set only once a camera wrapper exists, so initializeSurface keeps retrying initCamera until
     * then.
     */
    boolean surfaceInitialized;

    private static final int START_CAMERA = 1000;
    private static final int STOP_CAMERA = 1001;
    private static final int SIZE_UPDATE = 1002;
    private static final int QUEUE_SURFACE = 1003;
    // Sent by CameraWrapper.openCamera to the open request's error handler. Its 102 (no preview
    // texture) is reported by CameraWrapper itself.
    static final int CAMERA_NOT_AVAILABLE = 101;
    static final int CAMERA_CONFIGURATION_FAILED = 103;

    private SurfaceTexture surfaceTexture = null;

    private BroadcastReceiver screenReceiver;

    private final Matrix transform = new Matrix();
    /**
     * Fractions of the view size; this covers the full view until a preview transform is applied.
     */
    private RectF visibleRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    /**
     * Allows camera TextureViews and Surfaces to be queued while the
     * camera is busy.
     */
    private class PendingSurface
    {
        CameraSurfaceView view;
        SurfaceTexture texture;
        int width;
        int height;

        PendingSurface(CameraSurfaceView view, SurfaceTexture texture, int width, int height)
        {
            this.view = view;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }

    // Handles camera start/stop, preview size updates and surface queueing on the main thread
    static class CameraViewHandler extends Handler
    {
        /**
         * Held weakly so that queued or delayed messages don't keep a removed view alive. Messages
         * that arrive after the view is collected are dropped.
         */
        private final WeakReference<CameraTextureView> ownerRef;

        CameraViewHandler(CameraTextureView owner)
        {
            // Bound to the main looper, so camera start/stop and transform work all run on the UI
            // thread.
            super(Looper.getMainLooper());
            this.ownerRef = new WeakReference<>(owner);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            CameraTextureView owner = ownerRef.get();
            if (owner == null)
            {
                return;
            }

            switch (msg.what)
            {
                case START_CAMERA:
                    owner.startCamera();
                    break;

                case STOP_CAMERA:
                    owner.stopCamera();
                    break;

                case SIZE_UPDATE:
                    owner.updatePreviewSize();
                    break;

                case QUEUE_SURFACE:
                    PendingSurface ps = (PendingSurface) msg.obj;
                    if (ps != null)
                    {
                        // While the camera stays busy, the surface is re-queued every 100 ms, with
                        // no limit on retries.
                        if (!owner.isCameraBusy())
                        {
                            ps.view.onSurfaceTextureAvailable(ps.texture, ps.width, ps.height);
                        }
                        else
                        {
                            // Try again in 100 msec.
                            Message qmsg = obtainMessage(QUEUE_SURFACE, ps);
                            sendMessageDelayed(qmsg, 100);
                        }
                    }
                    break;

                case CAMERA_NOT_AVAILABLE:
                    report(CameraHelper.CameraError.Error_Camera_Not_Available);
                    break;

                case CAMERA_CONFIGURATION_FAILED:
                    report(CameraHelper.CameraError.Error_Configuration_Failed);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /** A camera open failure goes to the helper's error listener, or its dialog. */
        private static void report(@NonNull CameraHelper.CameraError error)
        {
            CameraWrapperBase wrapper = CameraWrapperBase.get();
            CameraHelper cameraHelper = (wrapper != null) ? wrapper.getCameraObject() : null;
            if (cameraHelper != null)
            {
                cameraHelper.showError(error);
            }
        }
    }

    final CameraViewHandler handler = new CameraViewHandler(this);

    final CameraNotifyListener cameraListener = new CameraNotifyListener()
    {
        @Override
        public void onCameraAvailable()
        {
            updatePreviewSize();
        }
    };

    public CameraTextureView(@NonNull Context context)
    {
        super(context);
        // Unlike the inflation constructor, this one initializes only when the legacy API is in
        // use and the camera permission is granted.
        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.hasCameraPermission())
        {
            if (isCameraAvailable())
                /* only perform following if camera is available */
                initCamera();
        }
    }

    public CameraTextureView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        running = false;
        surfaceInitialized = false;
        initCamera();
    }

    private void registerScreenReceiver(Context context)
    {
        // Skipped in the layout editor. The null check keeps the receiver from being registered
        // twice.
        if ((!isInEditMode()) && (screenReceiver == null))
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if (action != null)
                    {
                        if (action.equals(Intent.ACTION_SCREEN_OFF))
                        {
                            // Screen events act only while the window is visible, and only when
                            // running differs from the state the event asks for.
                            if ((running) && (visibility == VISIBLE))
                            {
                                postStopCamera();
                            }
                        }
                        else if (action.equals(Intent.ACTION_SCREEN_ON))
                        {
                            if ((!running) && (visibility == VISIBLE))
                            {
                                postStartCamera();
                            }
                        }
                    }
                }
            };
            context.registerReceiver(screenReceiver, intentFilter);
        }
    }


    private void unregisterScreenReceiver(Context context)
    {
        if (screenReceiver != null)
        {
            context.unregisterReceiver(screenReceiver);  // throws an exception if not registered
            screenReceiver = null;
        }
    }

    private void initCamera()
    {
        // Only the legacy camera API path uses this view's wrapper; with camera2 the view stays
        // uninitialized.
        if ((!isInEditMode()) && (!CameraWrapperBase.useCamera2()))
        {
            if (isCameraAvailable())
            { /* only perform following if camera is available */
                running = false;
                cameraWrapper = CameraWrapper.get();
                helper = ImageExchange.getInstance();
                surfaceInitialized = true;
            }
        }
    }

    /** Stops frame-processing running in a background thread. */
    private void stopCaptureThread()
    {
        if (captureThread != null)
        {
            captureThread.requestStop();
            try
            {
                // Waits at most 500 ms. The reference is dropped even if the thread is still
                // running or the wait is interrupted, so a new thread can start.
                captureThread.join(500);
            }
            catch(InterruptedException e)
            {
                // stop waiting if interrupted
            }
            finally
            {
                captureThread = null;
            }
        }
    }

    private void postStartCamera()
    {
        // Pending start and stop requests are dropped so that only the latest request runs.
        handler.removeMessages(STOP_CAMERA);
        handler.removeMessages(START_CAMERA);
        handler.obtainMessage(START_CAMERA).sendToTarget();
    }

    private void postStopCamera()
    {
        handler.removeMessages(START_CAMERA);
        handler.removeMessages(STOP_CAMERA);
        // A pending size update is dropped as well, so no transform is applied after a stop
        // request.
        handler.removeMessages(SIZE_UPDATE);
        handler.obtainMessage(STOP_CAMERA).sendToTarget();
    }

    private void postPreviewSizeUpdate()
    {
        // Collapses repeated requests into a single pending update.
        handler.removeMessages(SIZE_UPDATE);
        handler.obtainMessage(SIZE_UPDATE).sendToTarget();
    }

    private synchronized void setViewVisibility(int visibility)
    {
        this.visibility = visibility;
    }

    private void applyPreviewTransform(int previewWidth, int previewHeight)
    {
        transform.reset();

        int degrees = 0;
        WindowManager manager = ((WindowManager)SdkInitProvider.getAppContext().getSystemService(
                Context.WINDOW_SERVICE));
        if (manager != null)
        {
            // getRotation() returns 0–3, giving 0, 90, 180 or 270 degrees.
            degrees = manager.getDefaultDisplay().getRotation() * 90;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // The frame is rotated back by the display rotation; for example, a display at 90 gives
        // 270.
        int applyRotation = (360 - degrees) % 360;

        // Determine preview scaling factors (the preview frame is rotated relative to the view):
        float scaleX = viewWidth / (float)previewHeight;
        float scaleY = viewHeight / (float)previewWidth;

        // Scale equally in both directions so that the smallest dimension of the
        // frame will still fill the view, with any overlap clipped:
        float scale = Math.max(scaleX, scaleY);
        // Example: for a 1080×1920 view and a 640×480 preview, scaleX = 1080/480 = 2.25 and scaleY
        // = 1920/640 = 3.0. The larger value, 3.0, wins, so scaleX becomes 1.333 and scaleY
        // becomes 1.0.
        scaleX = scale / scaleX;
        scaleY = scale / scaleY;

        // Center the rotated preview frame within the view:
        float scaledWidth = scaleX * viewWidth;
        float scaledHeight = scaleY * viewHeight;
        // Continuing the example: scaledWidth is 1440, so translateX = (1080 − 1440)/2 = −180 and
        // translateY = 0. The scaled size is truncated to int before halving.
        float translateX = (viewWidth - (int)scaledWidth) / 2.0f;
        float translateY = (viewHeight - (int)scaledHeight) / 2.0f;

        // Apply scaling, translation, and rotation to the view:
        transform.setScale(scaleX, scaleY);
        transform.postTranslate(translateX, translateY);
        // Rotation is applied last and about the view centre, so it does not move the centred
        // frame.
        transform.postRotate(applyRotation, viewWidth/2.0f, viewHeight/2.0f);

        // Suggest the region of the view that should be checked for rectangle locations,
        // encapsulating the margin around the frame that will be cropped from the view:
        float marginX = Math.abs(translateX) / scaledWidth;
        // Continuing the example: marginX = 180/1440 = 0.125 and marginY = 0, giving a visible
        // region of (0.125, 0, 0.875, 1).
        float marginY = Math.abs(translateY) / scaledHeight;

        // If the visible portion falls below a threshold size, use a fixed margin instead.
        marginX = ensureMinimumMargin(marginX);
        marginY = ensureMinimumMargin(marginY);


        // A new RectF is assigned, so a region returned earlier by getVisibleRegion is not
        // changed.
        visibleRegion = new RectF(marginX, marginY, 1.0f-marginX, 1.0f-marginY);

        // Apply the transformation to this view:
        setTransform(transform);
    }


    /**
     * Ensures the specified margin as a percentage of the frame leaves a visible
     * central portion above a threshold.
     *
     * @param margin Frame margin.
     * @return Frame margin if above the threshold, and a fixed value if not.
     */
    private float ensureMinimumMargin(float margin)
    {
        // The cropped central portion of the frame must be at least 15% of the frame.
        if (1.0f - 2.0f*margin < 0.15f)
        {
            // Otherwise use a fixed margin of 42.5%.
            margin = 0.425f;
        }

        // Only margins above 0.425 are replaced; 0.425 itself leaves exactly 15%. For example,
        // 0.45 would leave 10% and becomes 0.425.
        return margin;
    }


    private void updatePreviewSize()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Post the task to ask it for the size. If it's ready, apply the
                // transformation. If not, queue another task to check again.
                CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
                // Polls until the wrapper reports a preview size. A pending retry is cancelled by
                // postStopCamera, which removes SIZE_UPDATE.
                Point previewSize = null;
                if (cameraWrapper != null)
                {
                    previewSize = cameraWrapper.getPreviewSizeAsPoint();
                }
                if (previewSize != null)
                {
                    applyPreviewTransform(previewSize.x, previewSize.y);
                }
                else
                {
                    postPreviewSizeUpdate();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow()
    {
        detached = false;
        super.onAttachedToWindow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow()
    {
        detached = true;
        super.onDetachedFromWindow();
    }

    @CallSuper
    void initializeSurface()
    {
        if (!surfaceInitialized)
        {
            initCamera();
        }
    }


    /**
     * Checks whether a camera wrapper instance exists.
     *
     * @return true if camera is available.
     */
    boolean isCameraAvailable()
    {
        return (CameraWrapperBase.get() != null);
    }

    /**
     * Returns true if this class has been initialized and is current.
     *
     * @return true if this class has been initialized and is current.
     */
    public boolean isSurfaceInitialized()
    {
        return surfaceInitialized;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission("android.permission.CAMERA")
    public synchronized boolean startCamera()
    {
        // Returns false only when no camera wrapper exists. A failure while starting shows up as
        // previewStarted being false.
        boolean result = true;

        if (cameraWrapper == null)
        {
            result = false;
        }
        else
        {
            ViewGroup parent = (ViewGroup)getParent();

            // Any earlier capture thread is stopped first, so only one runs at a time.
            stopCaptureThread();

            // helper is set together with cameraWrapper in initCamera, so it is non-null here.
            helper.reset();

            cameraWrapper.addCameraListener(cameraListener);

            // The camera listener is registered before open, so an onCameraAvailable callback
            // triggers updatePreviewSize.
            cameraWrapper.open(surfaceTexture, parent, handler);

            try
            {
                running = cameraWrapper.startPreview();
                cameraWrapper.configureCameraBuffers();

                captureThread = new CaptureThread();
                captureThread.start();
                previewStarted = true;
            }
            catch (Exception ex)
            {
                previewStarted = false;
                ex.printStackTrace();
            }
        }

        return (result);
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission("android.permission.CAMERA")
    public synchronized void stopCamera()
    {
        if (cameraWrapper == null)
        {
            return;
        }

        try
        {
            // The capture thread is stopped before the preview, so frame processing ends first.
            stopCaptureThread();

            if (helper != null)
            {
                helper.reset();
            }
            cameraWrapper.stopPreview();

            cameraWrapper.removeCameraListener(cameraListener);
            cameraWrapper.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Cleared even when stopping threw, so a later screen-on event can restart the camera.
        running = false;
    }

    /**
     * Returns true if camera is running.
     *
     * @return true = camera is running.
     */
    public boolean isCameraRunning()
    {
        return (running);
    }


    /**
     * Returns the current displayed portion of the camera view as a fraction of the camera view's width and height,
     * with (0, 0) corresponding to the upper left corner and (1, 1) the lower right.
     *
     * @return The current displayed camera view region.
     */
    public @NonNull RectF getVisibleRegion()
    {
        return visibleRegion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height)
    {
        // Registered each time a surface becomes available; the null check inside
        // registerScreenReceiver prevents duplicates.
        registerScreenReceiver(SdkInitProvider.getAppContext());

        // A GONE window does not start the camera, and with camera2 the camera is not started from
        // here.
        if ((visibility != View.GONE))
        {
            if (!CameraWrapperBase.useCamera2())
            {
                surfaceTexture = surface;
                postStartCamera();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) { }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface)
    {
        unregisterScreenReceiver(SdkInitProvider.getAppContext());

        if (!CameraWrapperBase.useCamera2())
        {
            // A detached view stops the camera at once instead of queuing the request on the
            // handler. A start still queued would open the camera after this stop, so it is
            // dropped.
            if (detached)
            {
                // remove delay if detached
                handler.removeMessages(START_CAMERA);
                stopCamera();
            }
            else
            {
                postStopCamera();
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture.
        return (true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) { }

    /**
     * Queues a call to a CameraSurfaceView so that the
     * call will be executed once the camera is no longer busy.
     *
     * @param view CameraSurfaceView containing a CameraTextureView that is not ready to play.
     * @param surface SurfaceTexture passed to Android by the operating system.
     * @param width SurfaceTexture width.
     * @param height SurfaceTexture height.
     */
    void queueSurfaceTexture(CameraSurfaceView view, SurfaceTexture surface, int width, int height)
    {
        // Queue this surface for later.
        PendingSurface pendingSurface = new PendingSurface(view, surface, width, height);
        Message queueMsg = handler.obtainMessage(QUEUE_SURFACE, pendingSurface);
        // The first attempt runs after 100 ms; the handler keeps retrying every 100 ms while the
        // camera is busy.
        handler.sendMessageDelayed(queueMsg, 100);
    }


    /**
     * Returns true if the camera is busy transitioning from one instance of the camera
     * to another.
     *
     * @return true if the camera is busy transitioning from one instance of the camera to another.
     */
    boolean isCameraBusy()
    {
        boolean isBusy = false;
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null)
        {
            // The camera is busy whenever isPreviewTexture(null) is false; with no wrapper it is
            // never busy.
            isBusy = !cw.isPreviewTexture(null);
        }
        return isBusy;
    }

}
