package com.talbemex.dms.imported.buffer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed set of buffers passed from one producer to one consumer. The producer obtains free
 * buffers and submits them filled through the queue; the consumer takes them in order and
 * releases them through the lease.
 */
public class BufferPool {

    private final LinkedBlockingQueue<Buffer> free = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Buffer> filled = new LinkedBlockingQueue<>();
    private final BufferQueue queue = new BufferQueue();
    private final BufferLease lease = new BufferLease();

    public BufferPool(int count, @NonNull BufferAllocator allocator) {
        for (int i = 0; i < count; i++) {
            free.add(allocator.newBuffer());
        }
    }

    @NonNull
    public BufferQueue getQueue() {
        return queue;
    }

    @NonNull
    public BufferLease getLease() {
        return lease;
    }

    /**
     * Returns every submitted buffer that the consumer has not taken yet to the free list, which
     * drops the audio they hold. A buffer the consumer holds stays with it.
     */
    public void recycle() {
        filled.drainTo(free);
    }

    /** The producer side. */
    public class BufferQueue {

        /** A free buffer, or null when none is free. */
        @Nullable
        public Buffer obtain() {
            return free.poll();
        }

        public void submit(@NonNull Buffer buffer) {
            filled.add(buffer);
        }
    }

    /** The consumer side. */
    public class BufferLease {

        /** Blocks for the next submitted buffer, in the order they were submitted. */
        @NonNull
        public Buffer take() throws InterruptedException {
            return filled.take();
        }

        /** The next submitted buffer without taking it, or null when none is pending. */
        @Nullable
        public Buffer peek() {
            return filled.peek();
        }

        public void release(@NonNull Buffer buffer) {
            free.add(buffer);
        }
    }
}
