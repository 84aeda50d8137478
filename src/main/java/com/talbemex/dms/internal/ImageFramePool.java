package com.talbemex.dms.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Image frame pool. This class is kind of managed pool of frames.
 *   Client code should use this class to instantiate {@link com.talbemex.dms.readers.ImageFrame} instances.
 */
public class ImageFramePool {

    private static ImageFramePool instance;

    @NonNull
    public static ImageFramePool getInstance() {
        if (instance == null) {
            instance = new ImageFramePool();
        }
        return instance;
    }

    // allocated frames by frame number
    private final HashMap<Integer, ImageFrame> activeFrames = new HashMap<>();

    // image converter
    private final NV21Helper converter = new NV21Helper();

    /**
     * Acquire pooled frame.
     * @return frame filled with the source image, or null if the pool is exhausted.
     */
    @Nullable ImageFrame acquireFrame(int frameNumber, @NonNull ImageData source) {
        // NV21 size is width * height * 3 / 2, e.g. 640x480 gives 460800 bytes.
        final int frameSize = source.mWidth * source.mHeight * 3 / 2;

        // check if we can reuse existing buffers: frames of another size are dropped
        if (frameSize != bufferSize || source.mWidth != bufferWidth) {
            // release current Frames
            clearPool();
            bufferSize = frameSize;
            bufferWidth = source.mWidth;
        }

        // A frame number that is still active gets its existing frame refilled.
        ImageFrame frame = activeFrames.get(frameNumber);
        if (frame == null) {
            synchronized (freeFrames) {
                // Reuses a free frame first, otherwise allocates until MAX_POOL_SIZE (8) frames
                // exist. Beyond that null is returned.
                if (freeFrames.size() > 0) {
                    frame = freeFrames.remove(0);
                } else if (getPoolSize() < MAX_POOL_SIZE) {
                    ByteBuffer dst = ByteBuffer.allocateDirect(bufferSize);
                    // A single plane with pixel stride 1 and row stride equal to the width.
                    ImagePlane plane = new ImagePlane(dst, 1, source.mWidth);
                    frame = new ImageFrame(new ImagePlane[]{plane}, source.mWidth, source.mHeight,
                            CaptureFormat.fromHelperFormat(source.mImageFormat));
                }
            }
        }

        if (frame != null) {
            ByteBuffer dst = frame.getImageBuffer()[0].mPlane;
            // The frame is marked active only when its buffer exists.
            if (dst != null) {
                converter.fillNv21Buffer(source, dst);
                // mark active
                activeFrames.put(frameNumber, frame);
            }
        }

        return frame;
    }


    /**
     * Release frame with specified frame number back to pool.
     *
     * @param frameNumber - number of frame to release
     */
    public void releaseFrame(int frameNumber) {
        // Releasing an unknown frame number does nothing.
        ImageFrame frame = activeFrames.remove(frameNumber);
        if (frame != null) {
            synchronized (freeFrames) {
                freeFrames.add(frame);
            }
        }
    }

    /**
     * Clear pool and release all held buffers.
     */
    public void clearPool() {
        synchronized (freeFrames) {
            freeFrames.clear();
        }
        activeFrames.clear();
    }

    /**
     * Number of elements stored in pool (active and available)
     * @return number of elements stored in pool (active and available).
     */
    int getPoolSize() {
        int poolSize;
        synchronized (freeFrames) {
            poolSize = activeFrames.size() + freeFrames.size();
        }
        return poolSize;
    }

    // Frames available for reuse
    private final List<ImageFrame> freeFrames = Collections.synchronizedList(new ArrayList<ImageFrame>());

    // Frame buffer size
    private int bufferSize = 0;

    // Width of the pooled frames
    private int bufferWidth = 0;


    // Maximum number of allocated frames
    private static final int MAX_POOL_SIZE = 8;
    
}
