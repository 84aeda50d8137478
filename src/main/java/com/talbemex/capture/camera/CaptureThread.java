package com.talbemex.capture.camera;

/**
 * Worker that pulls frames from the shared ImageExchange and passes each one to the current camera
 * helper until requestStop() is called.
 */
class CaptureThread extends Thread {
    private final ImageExchange exchange = ImageExchange.getInstance();
    private volatile boolean stopRequested = false;

    void requestStop() {
        stopRequested = true;
        // Also stops the exchange, so the isStopped() check below skips dispatch of any frame
        // taken after the stop.
        exchange.stop();
    }

    @Override
    public void run() {
        CameraHelper cameraHelper = null;

        // Loop where we take image data images from the ImageExchange instance for as long as we
        // let it run.
        while (!stopRequested) {
            ImageData imageData = exchange.takeImage();

            // At camera-start-stop boundaries we may not have a helper at this point.
            if (cameraHelper == null) {
                // The helper is looked up lazily and kept once found. Frames taken while it is
                // still null are dropped and never enqueued.
                CameraWrapperBase cameraWrapperBase = CameraWrapperBase.get();
                if (cameraWrapperBase != null) {
                    cameraHelper = cameraWrapperBase.getCameraObject();
                }
            }

            if (cameraHelper != null && imageData != null && !exchange.isStopped()) {
                try {
                    cameraHelper.dispatchPreviewFrame(imageData);
                } catch (Exception ignore) {
                }

                // Runs even when dispatch threw, because the exception is swallowed above.
                exchange.enqueue(imageData);
            }
        }
    }
}
