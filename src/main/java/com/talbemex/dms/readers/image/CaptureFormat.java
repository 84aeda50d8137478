/*
 * Converts capture formats in both directions between this enum and the camera helper's formats,
 * using YUV420 as the fallback.
 */
package com.talbemex.dms.readers.image;

import android.support.annotation.NonNull;

import com.talbemex.capture.camera.HelperCaptureFormat;

/**
 * Capture format for ImageReaders
 */

public enum CaptureFormat {
    YUV420,
    ARGB8888,
    YUV420P;

    @NonNull
    public static HelperCaptureFormat toHelperFormat(@NonNull CaptureFormat cf) {
        switch (cf) {
            case ARGB8888:
                return HelperCaptureFormat.ARGB8888;
            case YUV420P:
                return HelperCaptureFormat.YUV420P;
        }
        // Reached for YUV420 and for any constant the switch does not name.
        return HelperCaptureFormat.YUV420;
    }

    @NonNull
    public static CaptureFormat fromHelperFormat(@NonNull HelperCaptureFormat cf) {
        switch (cf) {
            case ARGB8888:
                return CaptureFormat.ARGB8888;
            case YUV420P:
                return CaptureFormat.YUV420P;
        }
        // Any other helper format, including one this enum lacks, maps to YUV420.
        return CaptureFormat.YUV420;
    }
}
