package com.talbemex.dis.interfaces;

/**
 * A callback interface told when the camera becomes available. It is called off the UI thread.
 */
public interface DISNotifyListener {

    /**
     * Notification that the camera is open and delivering preview frames.
     */
    void onCameraAvailable();
}
