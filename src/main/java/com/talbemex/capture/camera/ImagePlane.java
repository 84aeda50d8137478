package com.talbemex.capture.camera;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * A plane of image data, associated buffer position, pixel stride, and row stride.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ImagePlane
{
    /**
     * May be null when copied from a plane that has no buffer; capacity() then reports 0.
     */
    @Nullable public ByteBuffer mPlane;
    public int mPixelStride;
    public int mRowStride;

    /**
     * Creates a copy of the specified image plane buffer that is a direct byte buffer.
     *
     * @param source Source buffer.
     * @return Copy of source image plane buffer, as a direct byte buffer.
     */
    private @Nullable ByteBuffer copyToDirect(@Nullable ByteBuffer source)
    {
        ByteBuffer result = null;
        if (source != null)
        {
            // Rewinding first makes put copy from position 0 to the limit, whatever an earlier
            // reader left behind. The copy has the source's capacity and is rewound so readers
            // start at 0.
            source.rewind();
            result = ByteBuffer.allocateDirect(source.capacity());
            result.put(source);
            result.rewind();

            source.rewind(); // rewind source to allow reuse
        }
        return result;
    }


    /**
     * Copies the specified buffer contents.
     *
     * @param destination Destination buffer; may not be a direct byte buffer.
     * @param source Source buffer.
     */
    private void copyContents(@NonNull ByteBuffer destination, @NonNull ByteBuffer source)
    {
        // Both buffers are rewound before and after the copy, so the whole source is copied and
        // either buffer can be read again from 0. The destination must have room up to the
        // source's limit, or put throws BufferOverflowException.
        destination.rewind();
        source.rewind();

        destination.put(source);

        destination.rewind();
        source.rewind();
    }


    /**
     * Constructs a new ImagePlane with the specified contents.
     */
    public ImagePlane(@NonNull ByteBuffer buffer, int pixelStride, int rowStride)
    {
        // The buffer is kept as given, not copied.
        mPlane = buffer;
        mPixelStride = pixelStride;
        mRowStride = rowStride;
    }


    /**
     * Constructs a new ImagePlane from the specified ImagePlane.
     *
     * @param other Other ImagePlane.
     */
    public ImagePlane(@NonNull ImagePlane other)
    {
        // Deep copy: the new plane owns a direct buffer that does not depend on other.
        mPlane = copyToDirect(other.mPlane);
        mPixelStride = other.mPixelStride;
        mRowStride = other.mRowStride;
    }


    /**
     * Constructs a new ImagePlane from the specified image plane.
     *
     * @param plane Image plane.
     */
    public ImagePlane(@NonNull Image.Plane plane)
    {
        mPlane = copyToDirect(plane.getBuffer());
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }


    /**
     * Create a new ImagePlane with a direct byte buffer allocated to the specified capacity.
     *
     * @param capacity Byte buffer capacity.
     * @return New ImagePlane.
     */
    public static @NonNull ImagePlane allocate(int capacity)
    {
        ImagePlane newPlane = new ImagePlane();
        // Strides stay 0 until copy or attach sets them.
        newPlane.mPlane = ByteBuffer.allocateDirect(capacity);
        return newPlane;
    }


    /**
     * Constructs a new ImagePlane with no content.
     */
    private ImagePlane()
    {
    }


    /**
     * Creates a new ImagePlane and attaches it to the specified image plane;
     * data will not be copied.
     *
     * @param plane Image plane.
     * @return New ImagePlane instance.
     */
    public static @NonNull ImagePlane attachToPlane(@NonNull Image.Plane plane)
    {
        ImagePlane newPlane = new ImagePlane();
        newPlane.attach(plane);
        return newPlane;
    }


    /**
     * Capacity of the plane buffer.
     *
     * @return Capacity of the plane buffer; 0 if there is no buffer.
     */
    public int capacity()
    {
        return (mPlane != null)
                ? mPlane.capacity()
                : 0;
    }


    /**
     * Copy the image data and information from the specified image plane.
     */
    public void copy(@NonNull Image.Plane plane)
    {
        // An existing buffer is reused without a capacity check, so it must already be able to
        // hold the source plane's data.
        if (mPlane != null)
        {
            copyContents(mPlane, plane.getBuffer());
        }
        else
        {
            mPlane = copyToDirect(plane.getBuffer());
        }
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }


    /**
     * Attaches to the specified image plane; data will not be copied.
     *
     * @param plane Image plane.
     */
    public void attach(@NonNull Image.Plane plane)
    {
        // Shares the Image's buffer, which becomes invalid once that Image is closed.
        mPlane = plane.getBuffer();
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }


    /**
     * Copy the image data and information from the specified image plane.
     *
     * @param other Other image plane.
     */
    public void copy(@NonNull ImagePlane other)
    {
        // The existing buffer is reused only when it is large enough. Otherwise a new direct copy
        // replaces it, and that copy is null when other has no buffer.
        if (mPlane != null && other.mPlane != null && mPlane.capacity() >= other.mPlane.capacity())
        {
            copyContents(mPlane, other.mPlane);
        }
        else
        {
            mPlane = copyToDirect(other.mPlane);
        }
        mPixelStride = other.mPixelStride;
        mRowStride = other.mRowStride;
    }


    /**
     * Rewinds the plane buffer for reuse.
     */
    public void rewind()
    {
        if (mPlane != null)
        {
            mPlane.rewind();
        }
    }
}
