/*
 * Single-callback contract; implementers must hand any UI work to the UI thread themselves.
 */
package com.talbemex.capture.camera;

/**
 * Told when the camera becomes available (opened, or its session configured). Called on a camera
 * thread, not the UI thread.
 */
public interface CameraNotifyListener
{
    void onCameraAvailable();
}
