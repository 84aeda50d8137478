/*
 * Receives Camera2 device state for one OpenCameraTask. On open it stores the device and creates a
 * capture session over the task's surfaces, with SessionStateCallback reporting the outcome.
 * Session creation failures, disconnects and device errors are posted to the wrapper's handler,
 * which reports the error and closes the device. onClosed clears both device and session on the
 * wrapper.
 */
package com.talbemex.capture.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.support.annotation.NonNull;

class DeviceStateCallback extends CameraDevice.StateCallback
{
    final OpenCameraTask task;
    final CameraCaptureSession.StateCallback sessionCallback;

    DeviceStateCallback(final OpenCameraTask task, final CameraCaptureSession.StateCallback sessionCallback) {
        this.task = task;
        this.sessionCallback = sessionCallback;
    }
    
    public void onOpened(@NonNull final CameraDevice cameraDevice) {
        this.task.wrapper.cameraDevice = cameraDevice;
        // The preview texture's buffer is sized to the preview size before the session is created.
        if (this.task.wrapper.previewTexture != null) {
            this.task.wrapper.previewTexture.setDefaultBufferSize(CameraWrapperBase.previewSize.x, CameraWrapperBase.previewSize.y);
        }
        Exception e = null;
        try {
            cameraDevice.createCaptureSession(this.task.surfaces, this.sessionCallback, this.task.wrapper.handler);
        }
        catch (CameraAccessException ex) {
            e = ex;
        }
        catch (IllegalStateException | NullPointerException | IllegalArgumentException | UnsupportedOperationException ex) {
            e = ex;
        }
        // Failures are posted to the handler rather than handled inline, and only while the
        // handler still exists; after close() has cleared it, nothing is reported.
        if (e != null && this.task.wrapper.handler != null) {
            this.task.wrapper.handler.post(new DeviceOpenFailedTask(this, e));
        }
    }
    
    public void onClosed(@NonNull final CameraDevice cameraDevice) {
        // Clearing both fields makes isPreviewing false and makes startRepeatingRequest return
        // without effect.
        this.task.wrapper.cameraDevice = null;
        this.task.wrapper.captureSession = null;
        this.task.wrapper.onCameraClosed();
    }
    
    public void onDisconnected(@NonNull final CameraDevice cameraDevice) {
        // Reported as Error_Camera_Disconnected on the handler thread; closing the device then
        // leads to onClosed.
        if (this.task.wrapper.handler != null) {
            this.task.wrapper.handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceStateCallback.this.task.wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                    if (DeviceStateCallback.this.task.wrapper.cameraDevice != null) {
                        DeviceStateCallback.this.task.wrapper.cameraDevice.close();
                    }
                }
            });
        }
    }
    
    public void onError(@NonNull final CameraDevice cameraDevice, final int error) {
        // Any device error code is reported as Error_IO_Exception; the code itself is not passed
        // on.
        if (this.task.wrapper.handler != null) {
            this.task.wrapper.handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceStateCallback.this.task.wrapper.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                    if (DeviceStateCallback.this.task.wrapper.cameraDevice != null) {
                        DeviceStateCallback.this.task.wrapper.cameraDevice.close();
                    }
                }
            });
        }
    }
}
