package com.talbemex.capture.camera;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Temporary class that holds the frame buffer data and related information. 
 */
public class ImageData
{
    /**
     * Holds either a byte[] or an ImagePlane[]. The methods below treat any other type as needing
     * no repackaging and having size 0.
     */
    final public Object mImageData;
    
    final public int mWidth;
    final public int mHeight;
    final public int mRowBytes;

    final public HelperCaptureFormat mImageFormat;
    final public boolean mIsBitmap;

    @Nullable public float[] mGains;
    @Nullable public float[] mTransform;
    @Nullable public CaptureResult mCaptureMeta;

    /**
     * Constructs a new ImageData with the specified fields.
     *
     * @param data Image data.
     * @param width Image width.
     * @param height Image height.
     * @param rowBytes Row bytes, if applicable.
     * @param imageFormat Image format.
     * @param isBitmap True if this ImageData will contain a bitmap.
     */
    public ImageData(@NonNull Object data, int width, int height, int rowBytes,
            @NonNull HelperCaptureFormat imageFormat, boolean isBitmap)
    {
        mImageData = data;
        mWidth = width;
        mHeight = height;
        mRowBytes = rowBytes;

        mImageFormat = imageFormat;
        mIsBitmap = isBitmap;
    }


    /**
     * Constructs a new ImageData with the specified image data, using
     * other data from the specified ImageData.
     *
     * @param data Image data.
     * @param other Other ImageData.
     */
    public ImageData(@NonNull Object data, @NonNull ImageData other)
    {
        mImageData = data;
        mWidth = other.mWidth;
        mHeight = other.mHeight;
        mRowBytes = other.mRowBytes;

        mImageFormat = other.mImageFormat;
        mIsBitmap = other.mIsBitmap;

        // These arrays and the capture result are shared with other, not copied, so a change to an
        // array element is seen through both objects.
        mGains = other.mGains;
        mTransform = other.mTransform;
        mCaptureMeta = other.mCaptureMeta;
    }


    /**
     * Returns true if the image data must be repackaged before use.
     *
     * @return True if images data must be repackaged.
     */
    public boolean isRepackageRequired()
    {
        boolean repackageRequired = false;
        // A byte[] always needs repackaging. A plane array needs it only when some plane holds a
        // non-direct buffer; planes without a buffer are skipped.
        if (mImageData instanceof byte[])
        {
            repackageRequired = true; // direct byte buffer required
        }
        else if (mImageData instanceof ImagePlane[])
        {
            // If the image has any planes that are not directly readable,
            // repackage it to be on the safe side.
            ImagePlane[] planes = (ImagePlane[])mImageData;
            for (ImagePlane plane : planes)
            {
                if (plane.mPlane != null && !plane.mPlane.isDirect())
                {
                    repackageRequired = true;
                    break;
                }
            }
        }

        return repackageRequired;
    }


    /**
     * Returns image buffer size.
     *
     * @return Image buffer size.
     */
    public int getImageBufferSize()
    {
        int size = 0;

        if (mImageData instanceof byte[])
        {
            size = ((byte[])mImageData).length;
        }
        else if (mImageData instanceof ImagePlane[])
        {
            ImagePlane[] planes = (ImagePlane[])mImageData;
            // Only the first plane counts, which for a YUV image is the Y plane. A first plane
            // with no buffer gives 0.
            size = planes[0].capacity();
        }

        return size;
    }


    /**
     * Attaches image data of the specified image to a new ImageData.
     *
     * @param image Image.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static @NonNull ImageData attachToImage(@NonNull Image image)
    {
        Image.Plane[] srcPlanes = image.getPlanes();
        ImagePlane[] planes = new ImagePlane[srcPlanes.length];
        for (int i = 0; i < srcPlanes.length; i++)
        {
            // The planes share the Image's buffers, so this ImageData is only usable until the
            // Image is closed.
            planes[i] = ImagePlane.attachToPlane(srcPlanes[i]);
        }

        // Row bytes is set to the image width, not a plane row stride; each plane keeps its own
        // strides.
        ImageData result = new ImageData(planes, image.getWidth(), image.getHeight(),
                image.getWidth(), HelperCaptureFormat.YUV420P, false);

        return result;
    }
}
