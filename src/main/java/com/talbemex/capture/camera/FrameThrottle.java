package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Counts the frames in flight for one image stream; subclasses decide which frames to take and
 * what to do with them. The counters are not synchronized.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class FrameThrottle {
    //the expected number of max active raw images at the same time
    private final int maxPending;
    //the current number of pending images
    private int pendingCount;

    FrameThrottle(int maxBuffers) {
        maxPending = maxBuffers;
        pendingCount = 0;
    }

    /**
     * Marks a frame as no longer pending.
     */
    void onFrameFinished() {
        pendingCount--;
    }

    void onFrameStarted() {
        pendingCount++;
    }

    /**
     * Keeps one buffer in reserve. With maxPending 4, frames are accepted only while fewer than 3
     * are pending.
     */
    boolean canAcceptFrame() {
        return pendingCount < maxPending - 1;
    }

    abstract boolean shouldCapture();

    abstract void onImageCaptured(Image image, HelperCaptureFormat captureFormat, CaptureResult result);
}
