/*
 * Camera1 preview callback that offers each filled preview buffer to the shared ImageExchange as a
 * YUV420 frame whose row stride equals its width. The displaced frame's buffer and any handed-back
 * buffers go back to the camera for reuse.
 */
package com.talbemex.capture.camera;

import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

@SuppressWarnings("deprecation")
class PreviewFrameCallback implements Camera.PreviewCallback {
    /**
     * Static, so each new instance replaces the settings that every instance reads; setPreviewSize
     * must run before the first frame arrives.
     */
    private static PreviewSettings previewSettings;
    private final ImageExchange imageExchange;

    PreviewFrameCallback() {
        previewSettings = new PreviewSettings();
        imageExchange = ImageExchange.getInstance();
    }

    void setPreviewSize(int previewFormat, Camera.Size previewSize) {
        previewSettings.previewSize = previewSize;
        previewSettings.previewFormat = previewFormat;
    }

    @WorkerThread
    public void onPreviewFrame(@NonNull final byte[] imageBuffer, @NonNull final Camera callerCamera) {
        ImageData previousImageData = imageExchange.swapImage(new ImageData(imageBuffer, previewSettings.previewSize.width, previewSettings.previewSize.height, previewSettings.previewSize.width, HelperCaptureFormat.YUV420, false));

        if (previousImageData != null) {
            callerCamera.addCallbackBuffer((byte[]) previousImageData.mImageData);
        }

        ImageData skippedData;
        while ((skippedData = imageExchange.frameQueue.poll()) != null) {
            callerCamera.addCallbackBuffer((byte[]) skippedData.mImageData);
        }
    }

    private class PreviewSettings {
        private Camera.Size previewSize;
        private int previewFormat;
    }
}
