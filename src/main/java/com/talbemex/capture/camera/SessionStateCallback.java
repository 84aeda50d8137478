/*
 * Receives capture session state for one OpenCameraTask and hands a configured session to the
 * wrapper; failure is posted to the handler.
 */
package com.talbemex.capture.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.support.annotation.NonNull;

class SessionStateCallback extends CameraCaptureSession.StateCallback
{
    final OpenCameraTask task;

    SessionStateCallback(final OpenCameraTask task) {
        this.task = task;
    }
    
    public void onConfigured(@NonNull final CameraCaptureSession captureSession) {
        // The session is stored before notifyCameraAvailable, which needs it to start the
        // repeating request.
        this.task.wrapper.captureSession = captureSession;
        this.task.wrapper.notifyCameraAvailable();
    }
    
    public void onConfigureFailed(@NonNull final CameraCaptureSession captureSession) {
        if (this.task.wrapper.handler != null) {
            this.task.wrapper.handler.post(new SessionConfigureFailedTask(this));
        }
    }
}
