/*
 * Shows the Camera2 preview in a texture view and turns its frames into ImageData for the rest of
 * the capture code. When Camera2 is not in use, or its preview cannot start, it falls back to the
 * base class camera path. Surface callbacks and visibility changes start and stop the preview,
 * which registers two frame listeners on the shared Camera2Wrapper. Both listeners post their work
 * to one handler thread. Preview frames go straight to the camera helper, while raw frames that
 * pass the one-in-three check are copied into pooled planes and handed to the shared
 * ImageExchange, whose returned frames go back to the pool.
 */
package com.talbemex.capture.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * Alternate capture implementation that will work with the new Camera2 API
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraTextureView2 extends CameraTextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = CameraTextureView2.class.getName();
    private Camera2Wrapper cameraWrapper2;
    private HandlerThread captureThread2;
    private Handler captureHandler;
    private Surface surface = null;
    /**
     * Started by initCamera and startCamera, and set to null by stopCaptureThread.
     */
    private CaptureThread cameraThread = null;
    private ImageExchange imageExchange = null;
    /**
     * Created on the first raw frame and sized from it; until then notifyPlanes does nothing.
     */
    private ImagePlanePool planeBuffers = null;
    /**
     * Set when the texture goes away, so onVisibilityChanged will not restart a preview that has
     * no surface.
     */
    private boolean surfaceDestroyed = false;

    /**
     * Runs only outside the layout editor, with Camera2 selected and a camera present;
     * surfaceInitialized records success so initializeSurface can try again if any condition
     * failed.
     */
    private void initCamera() {
        if (!this.isInEditMode() && CameraWrapperBase.useCamera2() && this.isCameraAvailable()) {
            this.setSurfaceTextureListener(this);
            imageExchange = ImageExchange.getInstance();
            startCaptureThread();
            surfaceInitialized = true;
        }
    }

    private void startCaptureThread() {
        cameraThread = new CaptureThread();
        cameraThread.start();
    }

    /**
     * Asks the thread to stop and waits at most 500 ms; the reference is dropped in finally even
     * if the wait is interrupted or times out, so a new thread can be started afterwards.
     */
    private void stopCaptureThread() {
        if (cameraThread != null) {
            cameraThread.requestStop();
            try {
                cameraThread.join(500);
            } catch (InterruptedException ignored) {
            } finally {
                cameraThread = null;
            }
        }
    }

    public CameraTextureView2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCamera();
    }

    public CameraTextureView2(@NonNull Context context) {
        super(context);
        initCamera();
    }

    /**
     * Passes the frame to the camera instance that the preview was started with.
     *
     * @param cameraInstance camera instance the preview was started with
     * @param imageData      current preview frame
     */
    private synchronized void deliverImage(@Nullable CameraHelper cameraInstance, @NonNull ImageData imageData) {
        if (cameraInstance != null) {
            cameraInstance.dispatchPreviewFrame(imageData);
        }
    }

    /**
     * Set the pending image, and release the previous to it's originating queue.
     *
     * @param imageData new pending image
     */
    private synchronized void handOffImage(@NonNull ImageData imageData) {
        //get the current pending element.
        ImageData currentValue = imageExchange.swapImage(imageData);

        // A frame still pending here was never taken, so its planes go straight back to the pool.
        if (currentValue != null) {
            notifyPlanes(currentValue);
        }

        // Frames the consumer handed back through frameQueue are also returned to the pool here.
        ImageData savedImageData;
        //release any frames queued for return.
        while ((savedImageData = imageExchange.frameQueue.poll()) != null) {
            notifyPlanes(savedImageData);
        }
    }

    //release the frame in the existing wrapper back to the original source.
    private void notifyPlanes(ImageData currentValue) {
        // The payload is read as the ImagePlane array that the raw listener built.
        if (planeBuffers != null) {
            planeBuffers.release((ImagePlane[]) currentValue.mImageData);
        }
    }

    /**
     * Only SENSOR_RAW frames use the pool, and any other format gets null, so the raw listener
     * hands off nothing for them. The size given on the first call is the one the pool is built
     * with.
     */
    private ImagePlane[] getPlanes(HelperCaptureFormat captureFormat, int size) {
        ImagePlane[] planes = null;
        if (captureFormat == HelperCaptureFormat.SENSOR_RAW) {
            if (planeBuffers == null) {
                planeBuffers = new ImagePlanePool(size);
            }
            planes = planeBuffers.acquire();
        }

        return planes;
    }

    /**
     * Returns false when no Camera2Wrapper exists yet; otherwise returns the wrapper's start
     * result, which is also stored in running.
     */
    private boolean startPreview() {
        cameraWrapper2 = Camera2Wrapper.get();
        if (cameraWrapper2 == null) {
            return false;
        }

        cameraWrapper2.addCameraListener(cameraListener);

        // The handler thread is made once and reused until stopPreview quits it, so the work from
        // both listeners runs in order on one thread.
        if (captureThread2 == null) {
            captureThread2 = new HandlerThread(TAG);
            captureThread2.start();
            captureHandler = new Handler(captureThread2.getLooper());
        }

        cameraWrapper2.setSurface(surface);
        final CameraHelper cameraHelper = cameraWrapper2.getCameraObject();

        //add the frame listeners
        FrameThrottle surfaceListener = new FrameThrottle(cameraWrapper2.getMaxImageBuffers()) {
            /**
             * Passes each frame directly to the camera instance.
             *
             * @param imageData The current image coming directly from the camera.
             */
            @Override
            public void onImageCaptured(final Image imageData, HelperCaptureFormat captureFormat, CaptureResult metaData) {
                // The work is posted so that conversion and delivery run on the capture handler; a
                // null handler, as after stopPreview, drops the frame. onFrameStarted and
                // onFrameFinished move the pending count that canAcceptFrame compares with one
                // less than getMaxImageBuffers.
                if (imageData != null && captureHandler != null) {
                    captureHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onFrameStarted();
                                ImageData frame = ImageData.attachToImage(imageData);
                                deliverImage(cameraHelper, frame);
                                // The image is closed as soon as dispatchPreviewFrame returns.
                                imageData.close();

                                onFrameFinished();
                            } catch (IllegalStateException ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public boolean shouldCapture() {
                return true;
            }
        };

        FrameThrottle rawFrameListener = new FrameThrottle(cameraWrapper2.getMaxImageBuffers()) {
            int frameCounter = 0;

            @Override
            public void onImageCaptured(final Image imageData, final HelperCaptureFormat captureFormat, final CaptureResult metaData) {
                if (imageData == null || captureHandler == null) {
                    return;
                }

                //simple processing thread to get an ImageData instance for later use
                captureHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onFrameStarted();

                            // Handed-back frames are returned first, which frees pooled planes
                            // before this frame asks for some.
                            ImageData savedImageData;
                            //return the frames that are no longer being used.
                            while ((savedImageData = imageExchange.frameQueue.poll()) != null) {
                                notifyPlanes(savedImageData);
                            }

                            ImagePlane[] planes;
                            Image.Plane[] imagePlanes = imageData.getPlanes();
                            int rowStride = imagePlanes[0].getRowStride();
                            int width = imageData.getWidth();
                            int height = imageData.getHeight();
                            // The capacity of plane 0's buffer is the size passed to the pool.
                            int capacity = imagePlanes[0].getBuffer().capacity();

                            planes = getPlanes(captureFormat, capacity);

                            //if the planes already exist for this size simply update the byte buffers
                            if (captureFormat == HelperCaptureFormat.SENSOR_RAW && planes != null) {
                                //copy the new byte buffer data into the planes
                                for (int i = 0; i < imagePlanes.length; i++) {
                                    // Plane data is copied because the Image is closed below;
                                    // plane slots that are still empty are filled with new
                                    // ImagePlane objects.
                                    if (planes[i] != null) {
                                        planes[i].copy(imagePlanes[i]);
                                    } else {
                                        planes[i] = new ImagePlane(imagePlanes[i]);
                                    }
                                }
                            }

                            imageData.close();
                            onFrameFinished();

                            // The frame is built after close because it refers only to the copies;
                            // width, height and plane 0's row stride were read before close.
                            if (planes != null) {
                                ImageData frame = new ImageData(planes, width, height, rowStride, HelperCaptureFormat.SENSOR_RAW, false);
                                //pass the capture data along if we've got it.
                                frame.mCaptureMeta = metaData;
                                handOffImage(frame);
                            }

                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
            }

            //only every third frame is processed.
            @Override
            public boolean shouldCapture() {
                // Counter values 0, 3, 6 and so on give true, so calls 1, 4 and 7 are processed
                // and the two calls between each pair are skipped.
                boolean processThisFrame = frameCounter % 3 == 0;
                frameCounter++;
                return processThisFrame;
            }
        };

        cameraWrapper2.setFrameListeners(surfaceListener, rawFrameListener);

        running = cameraWrapper2.startPreview();
        return running;
    }

    private void stopPreview() {
        if (cameraWrapper2 != null) {
            cameraWrapper2.stopPreview();
            cameraWrapper2.removeCameraListener(cameraListener);
        }

        // A runnable that removes itself is posted before the reference is dropped; quitSafely
        // below still lets messages that are already due, such as queued frame work, run before
        // the thread ends.
        if (captureHandler != null) {
            final Handler handler = captureHandler;
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(this);
                    } catch (Exception ignored) {
                    }
                }
            });

            // From here on, frame callbacks see the null handler and drop their frames.
            captureHandler = null;
        }

        if (captureThread2 != null) {
            captureThread2.quitSafely();
            captureThread2 = null;

        }

        running = false;
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();
        // Tries the camera setup again when the constructor's attempt did not meet its conditions.
        if (!surfaceInitialized) {
            initCamera();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized boolean startCamera() {
        // The capture thread is restarted so that it begins with a freshly reset exchange. If the
        // Camera2 preview cannot start, the base class camera is tried and its result is returned;
        // after a Camera2 start this returns false.
        if (CameraWrapperBase.useCamera2()) {
            if (cameraThread != null) {
                stopCaptureThread();
            }

            imageExchange.reset();

            if (!startPreview()) {
                return super.startCamera();
            }
            startCaptureThread();

            return false;
        }

        return super.startCamera();
    }

    /**
     * Stop the camera based on the current API being used.
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            // The capture thread is stopped before the exchange is reset and the preview is
            // stopped.
            stopCaptureThread();
            imageExchange.reset();

            stopPreview();
        } else {
            super.stopCamera();
        }
    }

    @Override
    public boolean isCameraRunning() {
        return running;
    }

    /**
     * Starts preview on surface texture.
     *
     * @param texture the available surface texture
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
        super.onSurfaceTextureAvailable(texture, width, height);

        // previewStarted records whether this texture's preview came up; onVisibilityChanged needs
        // it before it will start or stop anything.
        previewStarted = false;

        //wrap the texture in a surface
        surface = new Surface(texture);

        // The preview starts only when it is not already running.
        if (!running && CameraWrapperBase.useCamera2()) {
            if (startPreview()) {
                previewStarted = true;
            }
        }

        surfaceDestroyed = false;
    }

    /**
     * Stops preview on surface texture.
     *
     * @param texture the destroyed surface texture
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
        boolean surfaceInvalid = super.onSurfaceTextureDestroyed(texture);

        // Under Camera2 this always returns true, which tells the texture view it may release the
        // texture. Either way the preview surface is released and running is cleared.
        if (CameraWrapperBase.useCamera2()) {
            if (cameraWrapper2 != null) {
                cameraWrapper2.stopPreview();
            }

            surfaceInvalid = true;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        running = false;

        surfaceDestroyed = true;

        return surfaceInvalid;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Acts only after a preview has started on a live surface: becoming visible restarts a
        // stopped camera, any other visibility stops a running one, each through the API in use.
        if (previewStarted && !this.surfaceDestroyed) {
            if (visibility == View.VISIBLE) {
                if (!running) {
                    if (CameraWrapperBase.useCamera2()) {
                        startPreview();
                    } else {
                        super.startCamera();
                    }
                }
            } else {
                if (running) {
                    if (CameraWrapperBase.useCamera2()) {
                        stopPreview();
                    } else {
                        super.stopCamera();
                    }
                }
            }
        }
    }
}
