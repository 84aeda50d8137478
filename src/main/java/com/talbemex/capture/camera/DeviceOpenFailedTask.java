/*
 * Runs on the wrapper's handler after createCaptureSession throws: reports an access error, then
 * closes the opened device, which leads to DeviceStateCallback.onClosed.
 */
package com.talbemex.capture.camera;

class DeviceOpenFailedTask implements Runnable
{
    final DeviceStateCallback callback;
    final Exception exception;

    DeviceOpenFailedTask(final DeviceStateCallback callback, final Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }
    
    public void run() {
        this.callback.task.wrapper.onError(this.exception, CameraHelper.CameraError.Error_Access_Exception);
        if (this.callback.task.wrapper.cameraDevice != null) {
            this.callback.task.wrapper.cameraDevice.close();
        }
    }
}
