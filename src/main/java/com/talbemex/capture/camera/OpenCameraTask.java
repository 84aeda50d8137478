/*
 * Opens the given camera on the wrapper's background thread, after Camera2Wrapper.openCamera posts
 * this task. Both state callbacks hold this task and reach the wrapper and surfaces through it.
 * Device callbacks arrive on the same handler.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.view.Surface;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.List;

class OpenCameraTask implements Runnable
{
    final Camera2Wrapper wrapper;
    final List<Surface> surfaces;
    final String cameraId;

    OpenCameraTask(final Camera2Wrapper wrapper, final List<Surface> surfaces, final String cameraId) {
        this.wrapper = wrapper;
        this.surfaces = surfaces;
        this.cameraId = cameraId;
    }

    public void run() {
        final CameraManager cameraManager = (CameraManager)SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        // Without the camera service, a Camera_Not_Available error is reported and no open is
        // attempted.
        if (cameraManager == null) {
            this.wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            return;
        }
        // The session callback is built first because the device callback needs it to create the
        // session once the device opens.
        final SessionStateCallback sessionStateCallback = new SessionStateCallback(this);
        final DeviceStateCallback deviceStateCallback = new DeviceStateCallback(this, sessionStateCallback);
        try {
            // An access or permission failure is reported, and the wrapper is left without a
            // device.
            cameraManager.openCamera(this.cameraId, deviceStateCallback, this.wrapper.handler);
        }
        catch (CameraAccessException | SecurityException ex) {
            this.wrapper.onError(ex, CameraHelper.CameraError.Error_Access_Exception);
        }
    }

}
