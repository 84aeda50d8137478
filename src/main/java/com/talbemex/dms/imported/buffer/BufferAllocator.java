/*
 * Factory that BufferPool calls once for each slot in its constructor.
 */
package com.talbemex.dms.imported.buffer;

import android.support.annotation.NonNull;

/**
 * Creates the buffers a BufferPool holds.
 */
public interface BufferAllocator {

    @NonNull
    Buffer newBuffer();
}
