/*
 * Keeps its state in three places under the pool object's lock: the free deque, the filled deque
 * in submission order, and held, the head the consumer is working on. The producer calls obtain
 * and then submit; the consumer calls take and then release. submit wakes waiting takers with
 * notifyAll. All buffers are allocated in the constructor, so the pool never grows, and a null
 * from obtain tells the producer the consumer has fallen behind.
 */
package com.talbemex.dms.imported.buffer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;

/**
 * A fixed set of buffers passed from one producer to one consumer. The producer obtains free
 * buffers and submits them filled through the queue; the consumer takes them in order and
 * releases them through the lease. A taken buffer stays pending until it is released, so peek
 * tells the producer whether any submitted buffer is still waiting or being worked on.
 */
public class BufferPool {

    private final ArrayDeque<Buffer> free = new ArrayDeque<>();
    private final ArrayDeque<Buffer> filled = new ArrayDeque<>();
    /** The head of filled while the consumer works on it, else null. */
    private Buffer held;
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
    public synchronized void recycle() {
        // held is always the head of filled, because take only peeks and nothing else reorders the
        // deque. Example: with A, B, C filled and A held, B and C move to free and only A stays in
        // filled.
        Buffer kept = (held != null) ? filled.poll() : null;
        free.addAll(filled);
        filled.clear();
        if (kept != null) {
            filled.add(kept);
        }
    }

    /** The producer side. */
    public class BufferQueue {

        /** A free buffer, or null when none is free. */
        @Nullable
        public Buffer obtain() {
            // The inner classes lock the outer pool, so they share one lock with recycle.
            synchronized (BufferPool.this) {
                return free.poll();
            }
        }

        public void submit(@NonNull Buffer buffer) {
            synchronized (BufferPool.this) {
                filled.add(buffer);
                BufferPool.this.notifyAll();
            }
        }
    }

    /** The consumer side. */
    public class BufferLease {

        /** Blocks for the next submitted buffer, in the order they were submitted. */
        @NonNull
        public Buffer take() throws InterruptedException {
            synchronized (BufferPool.this) {
                // A loop, not an if, because wait may return spuriously or after another taker has
                // already emptied filled.
                while (filled.isEmpty()) {
                    BufferPool.this.wait();
                }
                // The buffer stays in filled, so a second take before release returns the same
                // buffer.
                held = filled.peek();
                return held;
            }
        }

        /** The oldest submitted buffer not yet released, or null when none is pending. */
        @Nullable
        public Buffer peek() {
            synchronized (BufferPool.this) {
                return filled.peek();
            }
        }

        public void release(@NonNull Buffer buffer) {
            synchronized (BufferPool.this) {
                filled.remove(buffer);
                // Clearing held lets the next recycle return every filled buffer to free.
                held = null;
                free.add(buffer);
            }
        }
    }
}
