/*
 * Abstract base for pooled buffers; getBuffer hands out the storage as a plain Object that is
 * never null.
 */
package com.talbemex.dms.imported.buffer;

import android.support.annotation.NonNull;

/**
 * A pooled buffer of stride * elements two-byte samples. Subclasses own the storage.
 */
public abstract class Buffer {

    protected Buffer(int stride, int elements) {
    }

    @NonNull
    public abstract Object getBuffer();
}
