package com.talbemex.dms.internal;

import android.support.annotation.NonNull;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;

import java.nio.ByteBuffer;

/**
 * Helper class used to convert Camera preview frame.
 */
class NV21Helper {

    static {
        System.loadLibrary("Utils");
    }

    private static native void packYvuInterleaved(Object dst, Object y, Object u, Object v, int width, int height,
                                                  int uWidth, int uHeight, int uvPixelStride, int uvRowStride);


    private void convertYuv420pToNv21(@NonNull ImageData frame, @NonNull ByteBuffer dst) {
        int width = frame.mWidth;
        int height = frame.mHeight;
        // conversion: y, u, v
        // YUV420P planar format
        ImagePlane[] planes = (ImagePlane[]) frame.mImageData;
        ImagePlane uPlane = planes[1];

        // uvPixelStride, ie. Iu, Iv, Iu, Iv, ....
        int uvPixelStride = uPlane.mPixelStride;
        int uvRowStride = uPlane.mRowStride;
        int uWidth;

        // A row stride smaller than the width is treated as a half-width chroma plane.
        if (uvRowStride < width) {
            // invalid stride value, make something up
            uWidth = width / 2;
        } else {
            uWidth = width;
        }

        // number of rows in the chroma plane
        int uHeight = uPlane.mPlane.capacity() / uPlane.mRowStride;
        // Planes are passed in Y, U, V order, and the native call packs them into dst.
        packYvuInterleaved(dst, planes[0].mPlane, uPlane.mPlane, planes[2].mPlane, width, height, uWidth, uHeight, uvPixelStride, uvRowStride);
    }

    /**
     * Fill specified buffer with NV21 image data converted or copied from the frame.
     */
    void fillNv21Buffer(@NonNull ImageData frame, @NonNull ByteBuffer dst) {
        // ensure starting on valid pos
        dst.rewind();
        HelperCaptureFormat hcf;
        // YUV420 is copied unchanged. Other formats leave dst untouched.
        if ((hcf = frame.mImageFormat) == HelperCaptureFormat.YUV420) {
            // for YUV420 format we will get single plane both luma and chroma
            ImagePlane[] planes = (ImagePlane[]) frame.mImageData;
            ByteBuffer yuv420 = planes[0].mPlane;
            if (yuv420 != null) {
                yuv420.rewind();// ensure starting from the beginning
                // A pooled source buffer may be larger than the frame: only as many bytes as dst
                // has room for are copied, through a duplicate, so the source keeps its limit.
                ByteBuffer src = yuv420.duplicate();
                src.limit(Math.min(src.limit(), dst.remaining()));
                dst.put(src);
            }

        } else if (hcf == HelperCaptureFormat.YUV420P) {
            convertYuv420pToNv21(frame, dst);
        }
    }
}
