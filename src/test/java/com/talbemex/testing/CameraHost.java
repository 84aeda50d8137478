package com.talbemex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.CameraWrapper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of the camera: a device with one back camera (Robolectric's Camera1), the
 * SurfaceTexture a drawn TextureView gets from the GPU, and preview frames from the sensor.
 */
public final class CameraHost {

    public static final int WIDTH = 640, HEIGHT = 480;

    private CameraHost() {}

    public static void install(boolean hasCamera) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, hasCamera);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private static SurfaceTexture texture;

    public static void showSurface(CameraSurfaceView view) {
        texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
    }

    /** The view leaves the screen: its surface goes, which stops the camera. */
    public static void hideSurface(CameraSurfaceView view) {
        view.onSurfaceTextureDestroyed(texture);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the SDK opened, or null. */
    public static Camera camera() {
        try {
            Field camera = CameraWrapper.class.getDeclaredField("camera");
            camera.setAccessible(true);
            return (Camera) camera.get(CameraWrapper.get());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One NV21 preview frame from the open camera. */
    public static void frame(byte[] nv21) {
        Camera camera = camera();
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(nv21);
        }
    }

    /**
     * The preview streams the frame, as a live camera does, until the condition holds (at most
     * five seconds). Frames sent before the preview takes them, or that the SDK skips, are lost.
     */
    public static boolean stream(byte[] nv21, BooleanSupplier until) {
        return MainLooper.await(() -> {
            frame(nv21);
            return until.getAsBoolean();
        });
    }
}
