package com.talbemex.capture.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Custom TextureView specialized to use the camera as an input source.
 *
 * <p>This view clears the surface to black when it becomes available, before the
 * external SurfaceTextureListener (if set) is called.</p>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CameraSurfaceView extends CameraTextureView2 implements TextureView.SurfaceTextureListener {

    // The overrides below only delegate to the base class.
    @Override
    public boolean isCameraRunning() {
        return super.isCameraRunning();
    }

    // Synchronized on this view, so start and stop calls on the same view never overlap.
    @Override
    @SuppressLint("MissingPermission")
    public synchronized boolean startCamera() {
        return super.startCamera();
    }

    @Override
    @SuppressLint("MissingPermission")
    public synchronized void stopCamera() {
        super.stopCamera();
    }

    /**
     * Get the visible region for the camera view.
     *
     * <p>Get the camera visible region for the current surface size.</p>
     *
     * @return The RectF for the current surface view, with the dimension range from 0 to 1.
     */
    @Override
    @NonNull
    public RectF getVisibleRegion() {
        return super.getVisibleRegion();
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @SuppressLint("MissingPermission")
    public boolean notifySurfaceTextureAvailable()
    {
        // The callback runs later on the handler. Texture, width and height are read at that
        // point, not now. The return value reflects availability at the time of this call only.
        if (isAvailable()) {
            // Post the surface texture notification to the handler.
            handler.post(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
                }
            });
        }
        return isAvailable();
    }

    /**
     * Set the external listener for surface texture events.
     *
     * @param surfaceTextureListener    The external listener for surface texture events.
     */
    @SuppressWarnings("WeakerAccess")
    public void addSurfaceTextureListener(@Nullable SurfaceTextureListener surfaceTextureListener) {
        // There is a single slot. A new listener replaces the old one, and null removes it.
        this.surfaceTextureListener = surfaceTextureListener;
    }

    @SuppressWarnings("WeakerAccess")
    public CameraSurfaceView(@NonNull Context context) {
        super(context);
        initialize(null);
    }

    @SuppressWarnings("WeakerAccess")
    public CameraSurfaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(null);
    }

    @SuppressWarnings("WeakerAccess")
    public CameraSurfaceView(@NonNull Context context, @Nullable AttributeSet attrs, boolean defStyle) {
        super(context, attrs);
        initialize(defStyle);
    }

    private void initialize(Boolean defStyle) {
        // Only the null path registers this view with the surface manager and installs it as its
        // own listener. The three-argument constructor does neither.
        if (defStyle == null) {
            CameraSurfaceManager surfaceManager =  CameraSurfaceManager.getInstance();
            if (surfaceManager != null) {
                // Register this camera surface view with the manager.
                surfaceManager.setSurfaceView(this);

                // Set this camera view as the SurfaceTextureListener.
                setSurfaceTextureListener(this);
            }
        }
    }

    /**
     * Callback for when the surface texture is available.
     *
     * @param surfaceTexture    The surface handle
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height)
    {
        // If the camera is busy, queue the surface texture instead.
        if (!isCameraBusy()) {
            // Set the preview texture in preparation for using the camera.
            CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
            // The wrapper receives the texture before it is cleared and before the base class and
            // external listener see it. The external listener is therefore called only after the
            // surface is already black.
            if (cameraWrapper != null) {
                cameraWrapper.setPreviewTexture(surfaceTexture);
            }

            clearSurface(surfaceTexture);

            super.onSurfaceTextureAvailable(surfaceTexture, width, height);

            // Pass the call on to the external listener, if one is defined.
            if (surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
            }

        } else {
            // While the camera is busy, neither the base class nor the external listener is called
            // now.
            queueSurfaceTexture(this, surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height)
    {
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);

        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    /**
     * Callback for when the surface is destroyed.
     *
     * @param surfaceTexture    The surface handle
     * @return The combined result of the base class and the external listener
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture)
    {
        // Set the surface texture to null to break the camera dependence before calling the
        // base class method. The external SurfaceTextureListener will be called last.
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        if (cameraWrapper != null) {
            // Detaching the wrapper first means the camera no longer targets the texture when the
            // base class handles its destruction.
            cameraWrapper.setPreviewTexture(null);
        }
        
        boolean retCode = super.onSurfaceTextureDestroyed(surfaceTexture);

        if (surfaceTextureListener != null) {
            // Either side returning true makes the result true. Under the TextureView contract,
            // true means the view releases the texture and no rendering may follow.
            retCode |= surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }

        return retCode;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture)
    {
        super.onSurfaceTextureUpdated(surfaceTexture);

        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    /**
     * Clear the surface to black.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void clearSurface(SurfaceTexture newSurfaceTexture)
    {
        // This is a one-shot EGL session. The display, context and surface are all created and
        // torn down within this call, leaving no context current afterwards.
        if (newSurfaceTexture == null) {
            return;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, null);

        // EGL reads attributes in pairs up to the first EGL_NONE, so the placeholder pair ends the
        // list there.
        int[] configAttributes =
        {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,      // placeholder pair
                EGL10.EGL_NONE
        };

        // Only the first matching config is requested and used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, configAttributes, configs, configs.length,
                numConfigs);
        EGLConfig config = configs[0];
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        });
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, newSurfaceTexture,
                new int[]
                        {
                                EGL14.EGL_NONE
                        });

        // The clear has to happen with this context current on the texture's window surface. The
        // swap then pushes the black frame to the view.
        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        egl.eglSwapBuffers(display, eglSurface);

        egl.eglDestroySurface(display, eglSurface);
        // The surface is released from the current context before the context itself is destroyed.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);

        egl.eglTerminate(display);
    }

    /** External surface texture listener for receiving the system events */
    private SurfaceTextureListener surfaceTextureListener;
}
