package com.talbemex.dms.readers;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.image.CaptureFormat;

public class ImageFrame {

    private final ImagePlane[] planes;
    private int width;
    private int height;
    private CaptureFormat format;

    // Wrapper around the image planes of a frame together with its size and format
    public ImageFrame(@NonNull ImagePlane[] planes, int width, int height, @NonNull CaptureFormat captureFormat) {
        // The array is kept by reference, so the caller's array and this frame share the same
        // plane objects.
        this.planes = planes;
        this.width = width;
        this.height = height;
        this.format = captureFormat;
    }

    /**
     * Allows to replace data in given frame with contents of predefined frame.
     * It requires target option to match given ours both in planes count and sizes
     * for each plane. Otherwise it will fail.
     * @param source another image frame to replace data in this frame
     * @return boolean flag indicating if operation succeeded
     */
    public boolean copy(@NonNull ImageFrame source) {
        // Only plane count and per-plane capacity must match; width, height and format may differ
        // and are taken from source.
        if (!isSameLayout(source)) {
            return false;
        }

        ImagePlane[] sourcePlanes = source.planes;
        for (int i = 0; i < sourcePlanes.length; ++i) {
            this.planes[i].copy(sourcePlanes[i]);
        }

        this.width = source.width;
        this.height = source.height;
        this.format = source.format;
        return true;
    }

    @Nullable
    public ImageFrame createCopy() {
        // Stays null if any plane copy throws; the exception is only printed, so callers must
        // handle a null result.
        ImageFrame copy = null;

        try {
            ImagePlane[] localPlanes = new ImagePlane[planes.length];
            for (int i = 0; i < planes.length; ++i) {
                localPlanes[i] = new ImagePlane(planes[i]);
            }

            copy = new ImageFrame(localPlanes, width, height, format);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return copy;
    }


    /*package*/ boolean isSameLayout(@NonNull ImageFrame other) {
        final ImagePlane[] otherPlanes = other.planes;
        if (otherPlanes.length != planes.length) {
            return false;
        }

        for (int i = 0; i < otherPlanes.length; ++i) {
            // Capacity alone decides the match, so frames of other sizes or formats with equal
            // plane capacities count as the same layout.
            if (this.planes[i].capacity() != otherPlanes[i].capacity()) {
                return false;
            }
        }

        return true;
    }

    @NonNull
    public ImagePlane[] getImageBuffer() {
        return planes;
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    @NonNull
    public Point getImageDimensions() {
        return new Point(width, height);
    }

    public int getImageFormat() {
        // Both YUV variants report NV21 and ARGB8888 reports JPEG; any other format gives UNKNOWN.
        switch (format) {
            case YUV420P:
            case YUV420:
                return ImageFormat.NV21;
            case ARGB8888:
                return ImageFormat.JPEG;
        }

        return ImageFormat.UNKNOWN;
    }
}
