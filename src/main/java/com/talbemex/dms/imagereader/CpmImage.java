/*
 * Immutable wrapper around one payload; only classes in this package can create it, through the
 * package-private constructor.
 */
package com.talbemex.dms.imagereader;

import com.talbemex.dms.payload.Payload;

/**
 * The CPM (watermark payload) found in one image.
 */
public class CpmImage {

    private final Payload payload;

    CpmImage(Payload payload) {
        this.payload = payload;
    }

    public Payload getPayload() {
        return payload;
    }
}
