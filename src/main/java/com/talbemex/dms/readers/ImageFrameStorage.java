package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// Pool of reusable image frames stored by key.
//
// LIMITATIONS:
// Free frames whose layout does not match the stored frame are discarded.
// It does not optimize according to size.

public class ImageFrameStorage {

    private static final int DEFAULT_MAX_BUFFER_COUNT = 8;

    private final List<ImageFrame> availableFrames = new ArrayList<>();
    private final Map<String, ImageFrame> activeFrames = new HashMap<>();
    private int maxBufferCount = DEFAULT_MAX_BUFFER_COUNT;

    /**
     * The limit counts active and free frames together; with zero or less, every store that needs
     * a new buffer fails.
     */
    public ImageFrameStorage(int maxBufferCount) {
        this.maxBufferCount = maxBufferCount;
    }

    public ImageFrameStorage() {
        this(DEFAULT_MAX_BUFFER_COUNT);
    }

    /**
     * Reuses the frame under key, else the first free frame of matching layout, else copies
     * sourceFrame while under the limit; false when the limit is reached or the copy fails.
     */
    public boolean storeFrame(@NonNull String key, @NonNull ImageFrame sourceFrame) {
        ImageFrame frame = activeFrames.get(key);
        if (frame == null) {
            while (availableFrames.size() > 0) {
                // Non-matching free frames are dropped here, which frees room under the limit.
                ImageFrame available = availableFrames.remove(0);
                if (available.isSameLayout(sourceFrame)) {
                    frame = available;
                    break;
                }
            }

            if (frame == null) {
                if (getTotalBufferCount() >= maxBufferCount) {
                    return false;
                }

                frame = sourceFrame.createCopy();
            } else {
                //should not fail here since we verified isSameLayout before
                //(in fact just replaces inner data)
                frame.copy(sourceFrame);
            }
        } else if (!frame.copy(sourceFrame)) {
            // The frame under key has another layout and keeps its earlier data.
            return false;
        }

        if (frame != null) {
            activeFrames.put(key, frame);
            return true;
        }

        return false;
    }

    @Nullable
    public ImageFrame getFrame(@NonNull String key) {
        return activeFrames.get(key);
    }

    @Nullable
    public ImageFrame removeFrame(@NonNull String key) {
        // The returned frame is also put back in the free list, so a later storeFrame may
        // overwrite it.
        ImageFrame frame = activeFrames.remove(key);
        if (frame != null) {
            availableFrames.add(frame);
        }

        return frame;
    }

    public void resetStorage() {
        // Frames already handed out stay usable but are never reused.
        availableFrames.clear();
        activeFrames.clear();
    }

    public int getAvailableBufferCount() {
        return availableFrames.size();
    }

    public int getActiveBufferCount() {
        return activeFrames.size();
    }

    public int getTotalBufferCount() {
        return activeFrames.size() + availableFrames.size();
    }
}
