/*
 * Passes the newest frame from a producer to a blocking consumer through one slot, shared through
 * a single instance. swapImage replaces the pending frame and returns the displaced one so the
 * caller can recycle it. takeImage waits on the semaphore for a frame, and frameQueue carries
 * frames handed back through enqueue, for their producer to return.
 */
package com.talbemex.capture.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

///Simple swap for the new Image type.
class ImageExchange implements Cloneable {
    private static final ImageExchange INSTANCE = new ImageExchange();
    private final ReentrantLock lock;
    private final Semaphore semaphore;
    final ConcurrentLinkedQueue<ImageData> frameQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;
    private ImageData pendingImage;

    public static ImageExchange getInstance() {
        return INSTANCE;
    }

    private ImageExchange() {
        lock = new ReentrantLock();
        semaphore = new Semaphore(0);
        stopped = false;
        pendingImage = null;
    }

    public void reset() {
        stopped = false;
        pendingImage = null;
        frameQueue.clear();
    }

    @Nullable
    ImageData swapImage(ImageData data) {
        lock.lock();
        try {
            final ImageData currentValue = pendingImage;
            pendingImage = data;
            semaphore.release();
            return currentValue;
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    ImageData takeImage() {
        int permits = 1;
        try {
            // Each swap adds a permit. After two swaps, one take returns the second frame and the
            // next take returns null at once, without waiting.
            semaphore.acquire(permits);
        } catch (final InterruptedException e) {
            return null;
        }

        if (stopped) {
            return null;
        }

        lock.lock();
        try {
            final ImageData currentValue = pendingImage;
            pendingImage = null;
            return currentValue;
        } finally {
            lock.unlock();
        }
    }

    boolean isStopped() {
        return stopped;
    }

    void enqueue(@NonNull ImageData lastImage) {
        frameQueue.add(lastImage);
    }

    /**
     * The extra permit wakes a waiting takeImage, which then sees stopped and returns null.
     */
    void stop() {
        stopped = true;
        semaphore.release();
    }
}
