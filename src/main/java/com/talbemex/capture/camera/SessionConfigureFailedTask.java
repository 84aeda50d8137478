/*
 * Runs on the wrapper's handler after session configuration fails: reports
 * Error_Configuration_Failed and closes the device if one is open.
 */
package com.talbemex.capture.camera;

class SessionConfigureFailedTask implements Runnable
{
    final SessionStateCallback callback;

    SessionConfigureFailedTask(final SessionStateCallback callback) {
        this.callback = callback;
    }
    
    public void run() {
        this.callback.task.wrapper.onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
        if (this.callback.task.wrapper.cameraDevice != null) {
            this.callback.task.wrapper.cameraDevice.close();
        }
    }
}
