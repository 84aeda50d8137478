package com.talbemex.capture.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

/**
 * Entry point for camera setup. Most operations below look the active wrapper up through
 * CameraWrapperBase.get() and quietly do nothing, or return false or null, when there is none.
 */
@SuppressWarnings("unused")
public class CameraHelper {

    /**
     * Camera feature implementation level
     *
     * The camera library can provide camera access with the requested capabilities using
     * 'Builder.setCameraLevel()'. The implied default is API 2 with fall back to API 1.
     */
    public enum CameraLevel {
        /**
         * Always uses the API 1 wrapper.
         */
        Camera1,
        /**
         * Requested by default. Falls back to the API 1 wrapper when Camera2 is not available on
         * the device.
         */
        Camera2,
        /**
         * The constructor treats this the same as Camera2 when choosing a wrapper.
         */
        Camera2_Raw
    }

    /**
     * Camera error result
     */
    public enum CameraError {
        /** 0 - Camera initialize success */
        None,
        /** 1 - Camera I/O exception */
        Error_IO_Exception,
        /** 2 - Camera is not available */
        Error_Camera_Not_Available,
        /** 3 - Access to the camera was denied */
        Error_Access_Exception,
        /** 4 - There are no cameras available on the device */
        Error_No_Cameras_Available,
        /** 5 - Attempt to open the camera when one is already open */
        Error_Camera_Already_Open,
        /** 6 - Camera has been disconnected */
        Error_Camera_Disconnected,
        /** 7 - Failed to configure the camera parameters for preview */
        Error_Configuration_Failed
    }

    /**
     * Private, so instances are only made through Builder.build().
     */
    @SuppressWarnings("WeakerAccess")
    @RequiresPermission(Manifest.permission.CAMERA)
    private CameraHelper(@NonNull CameraLevel cameraLevelIn,
                         @Nullable CameraDataListener dataListenerIn,
                         @Nullable CameraConfigurationListener configurationListenerIn,
                         @Nullable CameraErrorListener errorListenerIn,
                         @Nullable CameraNotifyListener notifyListenerIn,
                         @Nullable TextureView.SurfaceTextureListener surfaceListenerIn)
    {
        cameraLevel = cameraLevelIn;
        dataListener = dataListenerIn;
        configurationListener = configurationListenerIn;
        errorListener = errorListenerIn;

        surfaceTextureListener = surfaceListenerIn;

        // Create the camera wrapper type requested.
        CameraWrapperBase cameraWrapper;
        // Camera1 is used when it is asked for or when Camera2 is missing. Both Camera2 and
        // Camera2_Raw go to Camera2Wrapper.
        if (cameraLevel == CameraLevel.Camera1 || !CameraWrapperBase.isCamera2Available()) {
            cameraWrapper = com.talbemex.capture.camera.CameraWrapper.create();
        } else {
            cameraWrapper = Camera2Wrapper.create();
        }
        // The wrapper gets a reference to this helper. The package-private methods below
        // (parameters, resolution, errors, frames) are reached through it.
        cameraWrapper.setCameraObject(this);

        if (notifyListenerIn != null) {
            cameraWrapper.addCameraListener(notifyListenerIn);
        }

        // Are we using the camera view to supply preview frames?
        CameraSurfaceManager surfaceManager = CameraSurfaceManager.getInstance();
        // The surface view is only initialized once. A null listener leaves any listener already
        // on the manager in place.
        if (surfaceManager != null) {
            CameraSurfaceView surfaceView = surfaceManager.getSurfaceView();
            if (surfaceView != null && !surfaceView.isSurfaceInitialized()) {
                surfaceView.initializeSurface();
            }

            if (surfaceTextureListener != null) {
                surfaceManager.setSurfaceListener(surfaceTextureListener);
            }
        }
    }

    @NonNull
    public static Builder Builder() {
        // A static factory rather than a public constructor, because Builder's constructor is
        // private.
        return new Builder();
    }

    /**
     * Check to see if the device has a camera.
     *
     * @return True if the device has a camera, false if not or if the check was not permitted.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    @SuppressLint("MissingPermission")
    public static boolean deviceHasCamera() {
        // A SecurityException is reported as "no camera" rather than thrown.
        try {
            return CameraWrapper.hasCameraFeature(SdkInitProvider.getAppContext());
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Get the description associated with the given error code.
     *
     * @param errorCode Error code
     * @return The description for the error
     */
    @NonNull
    public static String getDescriptionForErrorCode(@NonNull CameraError errorCode) {
        switch (errorCode) {

            case Error_Access_Exception:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
            case Error_Camera_Already_Open:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
            case Error_Camera_Disconnected:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
            case Error_Camera_Not_Available:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
            // Shares its text with Error_Camera_Not_Available.
            case Error_No_Cameras_Available:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
            case Error_IO_Exception:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_io_error);
            case Error_Configuration_Failed:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
            case None:
                return SdkInitProvider.getAppContext().getString(R.string.error_success);
            // Reached only by enum values that have no case above.
            default:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
        }
    }

    /**
     * Runtime permissions exist from Android M (API 23). Before that, a declared permission is
     * granted at install, so this returns true.
     */
    public static boolean haveCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Set custom data listener to receive callbacks for the camera preview frames.
     *
     * @param dataListener Camera data callback listener
     */
    public void setDataListener(@Nullable CameraDataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Set custom error listener to receive error callbacks.  By default, the error listener
     * notifies the user with a standard dialog with the error reason displayed.
     *
     * @param errorListener Camera error callback listener
     */
    public void setErrorListener(@Nullable CameraErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Explicitly set the maximum number of Camera 2 buffered frames. Only applies when the
     * Camera2 wrapper is in use.
     *
     * @param maxImages The maximum number of Camera 2 image buffers.
     */
    public void setCamera2ImageBufferCount(int maxImages) {
        // This acts on the wrapper that exists when it is called, so it must come after build().
        // With the API 1 wrapper the value is ignored.
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper instanceof Camera2Wrapper) {
            ((Camera2Wrapper)cameraWrapper).setMaxImageBuffers(maxImages);
        }
    }

    /**
     * Start the camera preview.
     */
    @SuppressWarnings("WeakerAccess")
    public void startPreview() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.startPreview();
        }
    }

    /**
     * Pause the camera preview.
     */
    @SuppressWarnings("WeakerAccess")
    public void stopPreview() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.stopPreview();
        }
    }

    /**
     * Check if the currently opened camera supports a torch.
     *
     * @return True if the torch is supported
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isTorchSupported() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        return cameraWrapper != null && cameraWrapper.isTorchSupported();
    }

    /**
     * Turn the camera torch (flash) on or off.
     *
     * @param turnTorchOn  True to turn torch on, otherwise turns the torch off.
     */
    @SuppressWarnings("WeakerAccess")
    public void setTorch(boolean turnTorchOn) {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.setTorch(turnTorchOn);
        }
    }

    /**
     * Check if the torch is currently on.
     *
     * @return True if the torch is on
     */
    @SuppressWarnings("unused")
    public boolean isTorchOn() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        return cameraWrapper != null && cameraWrapper.isTorchOn();
    }

    /**
     * Tell the camera to focus in the middle of the surface.
     */
    @SuppressLint("MissingPermission")
    public void triggerCenterFocus() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.triggerCenterFocus();
        }
    }

    /**
     * Is the camera currently focusing.
     *
     * @return True if the camera is focusing, else false
     */
    public boolean isCameraFocusing() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        return cameraWrapper !=null && cameraWrapper.isFocusing();
    }

    public void setSurfaceTextureListener(@NonNull TextureView.SurfaceTextureListener listener) {
        CameraSurfaceManager surfaceManager = CameraSurfaceManager.getInstance();
        if (surfaceManager != null) {
            surfaceManager.setSurfaceListener(listener);
        }
    }

    public int getCameraRotation()
    {
        final int defaultRotation = 90;   // Used when there is no camera wrapper.
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        // Otherwise this is whatever orientation the wrapper reports.
        return (cameraWrapper != null ? cameraWrapper.getOrientation() : defaultRotation);
    }

    /**
     * Set the handler that the camera callbacks are run on.
     *
     * @param cameraHandler Handler for the camera callbacks, or 'null'.
     */
    public void setUIHandler(@Nullable Handler cameraHandler) {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            cameraWrapper.setUIHandler(cameraHandler);
        }
    }

    /**
     * Get the current camera parameters.
     *
     * @return The Metadata class holding the current parameters, or null if there is no camera wrapper.
     */
    @Nullable
    public Metadata getMetadata() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            return cameraWrapper.getMetadata();
        }
        return null;
    }

    /**
     * Get the Rect for the visible region of the surface used for the camera.
     *
     * <p>This rectangle comes from the surface view used for the camera. The dimension range
     * from 0.0f to 1.0f.</p>
     *
     * @return The visible region, or the full unit rect if there is no surface view.
     */
    @NonNull
    public RectF getRectForVisibleSurface() {
        CameraSurfaceManager surfaceManager = CameraSurfaceManager.getInstance();
        CameraSurfaceView cameraSurfaceView;
        // Unit rect, so with no surface view the whole surface counts as visible.
        RectF surfaceRect = new RectF(0f, 0f, 1f, 1f);
        if (surfaceManager != null &&
            (cameraSurfaceView= surfaceManager.getSurfaceView()) != null){
            return cameraSurfaceView.getVisibleRegion();
        }
        return surfaceRect;
    }

    /**
     * Internal function to allow obtaining the camera configuration data from the client.
     *
     * @param cameraId      The requested camera ID
     * @param context       Camera configuration object
     * @return The parameters specific to the camera configuration type
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    Object getCameraParameters(int cameraId, @NonNull Object context)
    {
        // A configuration listener replaces the Manager's recommendation entirely; the two are
        // never combined.
        if (configurationListener != null) {
            return configurationListener.onConfigureCamera(cameraId, context);
        } else {
            return Manager.getInstance().getRecommendedCameraParameters(cameraId, context);
        }
    }

    /**
     * Get the current camera level capabilities.
     *
     * @return The current camera level capabilities.
     */
    CameraLevel getCameraLevel() {
        // Returns the level that was requested, which may differ from the wrapper actually created
        // when Camera2 was unavailable.
        return cameraLevel;
    }

    /**
     * Show setup error alert dialog with specific message text and OK button to dismiss.
     * @param errorCode         Error code
     */
    @SuppressWarnings("WeakerAccess")
    void showError(@NonNull CameraError errorCode) {
        // Setting any error listener suppresses the default dialog completely.
        if (errorListener != null) {
            errorListener.onError(errorCode);
        } else {
            AlertDialog alert = new AlertDialog.Builder(SdkInitProvider.getAppContext())
                    .setTitle(R.string.error_camera_title_general_error)
                    .setMessage(getDescriptionForErrorCode(errorCode))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            try {
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                // The application context has no window for the dialog, so the error is logged.
                Log.e("CameraHelper", getDescriptionForErrorCode(errorCode), e);
            }
        }
    }

    /**
     * Dispatch the camera preview frame to the data listener (if one is set).
     *
     * @param imageData    The abstracted image data
     */
    void dispatchPreviewFrame(@NonNull ImageData imageData ) {
        // The listener is read on every frame, so setDataListener takes effect on the next frame.
        // Frames are dropped while it is null.
        if (dataListener != null) {
            dataListener.onPreviewFrame(imageData);
        }
    }

    @NonNull
    Point getConfiguredResolution(int cameraId) {
        // Same precedence as getCameraParameters: listener first, otherwise the Manager's
        // recommendation.
        if (configurationListener != null) {
            return configurationListener.onConfigureResolution(cameraId);
        } else {
            return Manager.getInstance().getRecommendedResolution(cameraId);
        }
    }

    // The requested camera implementation level.
    private final CameraLevel cameraLevel;

    // The callback listener for receiving the camera preview frame.
    private CameraDataListener dataListener;

    // App callback listener for configuring the camera parameters and resolution.
    private CameraConfigurationListener configurationListener;

    // Error message handler (default to canned error dialogs).
    private CameraErrorListener errorListener;

    // Custom texture surface listener.
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    /**
     * Collects optional listeners and the camera level. Every build() call creates a new helper
     * and a new wrapper.
     */
    public static class Builder {

        private Builder() {
        }

        /**
         * Set the level of the camera implementation to be enabled.
         *
         * <p>The default is Camera2, falling back to Camera (API 1) when Camera2 is not
         * available.</p>
         *
         * @param cameraLevel The type of camera implementation (i.e. Camera1, Camera2, etc..)
         * @return Self
         */
        @NonNull
        public Builder setCameraLevel(@NonNull CameraLevel cameraLevel) {
            this.cameraLevel = cameraLevel;
            return this;
        }

        /**
         * Set the external listener for receiving the camera data buffer. This is a per frame callback.
         *
         * @param dataListener The callback to use for receiving the camera image data
         * @return Self
         */
        @NonNull
        public Builder setDataListener(@NonNull CameraDataListener dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        /**
         * Set the callback for the application to configure the camera parameters. By default,
         * the recommended parameters from the reader {@link Manager} are used.
         *
         * @param configurationListener The callback to use for configure the camera
         * @return Self
         */
        @NonNull
        public Builder setConfigurationListener(@NonNull CameraConfigurationListener configurationListener) {
            this.configurationListener = configurationListener;
            return this;
        }

        /**
         * Set the callback used for error messages. By default, the error listener notifies the
         * user with a standard dialog with the error reason displayed.
         *
         * @param errorListener Camera error callback handler.
         * @return Self
         */
        @NonNull
        public Builder setErrorListener(@NonNull CameraErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Set the callback use for receiving camera state events.
         *
         * @param notifyListener Camera Start/Stop callback handler.
         * @return Self
         */
        @NonNull
        public Builder setNotifyListener(@NonNull CameraNotifyListener notifyListener) {
            this.notifyListener = notifyListener;
            return this;
        }

        /**
         * An external listener for the camera preview surface texture events.
         *
         * @param surfaceListener Camera surface callback listener
         * @return Self
         */
        @NonNull
        public Builder setSurfaceTextureListener(@NonNull TextureView.SurfaceTextureListener surfaceListener) {
            this.surfaceTextureListener = surfaceListener;
            return this;
        }

        /**
         * Construct the new instance of the CameraHelper with this builder.
         *
         * @return Brand new instance of CameraHelper
         */
        @RequiresPermission(android.Manifest.permission.CAMERA)
        @NonNull
        public CameraHelper build() {
            // Unset listeners are passed as null, and the helper treats each one as absent.
            return new CameraHelper(cameraLevel, dataListener, configurationListener, errorListener, notifyListener, surfaceTextureListener);
        }

        // The implementation level of the camera to use.
        private CameraLevel cameraLevel = CameraLevel.Camera2;

        // The callback to receive image data.
        private CameraDataListener dataListener;

        // The callback for application supplied camera configuration.
        private CameraConfigurationListener configurationListener;

        // The callback for camera error messages.
        private CameraErrorListener errorListener;

        // The callback for the camera state changes events.
        private CameraNotifyListener notifyListener;

        // Optional SurfaceTextureListener to receive events from the default camera preview surface.
        private TextureView.SurfaceTextureListener surfaceTextureListener;
    }
}
