/*
 * Lists four frame layouts as plain constants with no data or behavior of their own.
 */
package com.talbemex.capture.camera;

/**
 * Frame formats used inside the capture and reader code. The public twin is
 * com.talbemex.dms.readers.image.CaptureFormat, which converts to and from this one.
 */
public enum HelperCaptureFormat {
    YUV420,
    ARGB8888,
    YUV420P,
    SENSOR_RAW
}
