/*
 * Collects one frame's reader output and exposes it through the ReaderResult getters. That output
 * is every detected payload, the newly detected subset, a list of metadata per payload, a mask of
 * processed symbologies and a pooled image frame. The lists and the map are created on first use,
 * so their getters return null until something is added. addMetadata is the one entry point that
 * fills all three collections.
 */
package com.talbemex.dms.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderResultAggregator implements ReaderResult {

    // Detected payload, should appear in every payloads list, ie. even already detected, and new
    @Nullable private List<Payload> payloads;              // watermarks detected immediately preceding return
    @Nullable private List<Payload> newPayloads;           // subset of watermarks not previously detected
    @Nullable private Map<Payload, List<DataDictionary>> metadataByPayload;

    // Detected frame image
    private int frameNumber = 0;
    /**
     * Bits are only ever set: adding mask 1 and then 4 gives 5.
     */
    private int symbologiesProcessedMask = 0;
    @Nullable private ImageFrame imageFrame;

    public void addSymbologies(int mask) {
        // Bitwise OR, so adding the same mask twice has no further effect.
        symbologiesProcessedMask |= mask;
    }

    public void setFrameNumber(int number) {
        frameNumber = number;
    }

    public void captureFrame(int frameNumber, @NonNull ImageData imageData) {
        // Stays null when the pool has reached eight frames and none is free.
        this.imageFrame = frameCache().acquireFrame(frameNumber, imageData);
    }

    private void addPayload(@NonNull Payload payload) {
        if (payloads == null) {
            payloads = new ArrayList<>();
        }
        // Duplicates are found with contains, so equal payloads are listed once.
        addUnique(payloads, payload);
    }

    private void addNewPayload(@NonNull Payload payload) {
        if (newPayloads == null) {
            newPayloads = new ArrayList<>();
        }
        addUnique(newPayloads, payload);
    }

    private void addUnique(@NonNull List<Payload> payloadList, @NonNull Payload payload) {
        if (payloadList.contains(payload) == false) {
            payloadList.add(payload);
        }
    }

    private List<DataDictionary> metadataListFor(@NonNull Payload payload) {
        if (metadataByPayload == null) {
            metadataByPayload = new HashMap<>();
        }
        if (metadataByPayload.containsKey(payload)) {
            // Returns the stored list itself, so metadata added later appends to the same list.
            return metadataByPayload.get(payload);
        }
        List<DataDictionary> metadataList = new ArrayList<>();
        metadataByPayload.put(payload, metadataList);
        return metadataList;
    }

    public void addMetadata(@NonNull Payload payload, @NonNull DataDictionary metadata, boolean isNew) {
        if (isNew) {
            // A new payload also goes into payloads below, so newPayloads stays a subset.
            addNewPayload(payload);
        }
        addPayload(payload);
        List<DataDictionary> metadataList = metadataListFor(payload);
        // Metadata is not deduplicated; each call appends, even for a payload already seen.
        metadataList.add(metadata);
    }

    /**
     * Protected so a subclass can supply a different pool.
     */
    protected ImageFramePool frameCache() {
        return ImageFramePool.getInstance();
    }

    // ReaderResult API
    @Override public int getFrameNumber() {
        return frameNumber;
    }

    @Override public int getSymbologiesProcessed() {
        return symbologiesProcessedMask;
    }

    @Nullable
    @Override public ImageFrame getImageFrame() {
        return imageFrame;
    }

    @Nullable
    @Override public List<Payload> getPayloads() {
        return payloads;
    }

    @Nullable
    @Override public List<Payload> getNewPayloads() {
        return newPayloads;
    }

    @Nullable
    @Override public Map<Payload, List<DataDictionary>> getMetadataForAllPayloads() {
        return metadataByPayload;
    }

    @Nullable
    @Override public List<DataDictionary> getMetadata(@NonNull Payload payload) {
        // Null both when no metadata exists at all and when this payload has none.
        return metadataByPayload != null ? metadataByPayload.get(payload) : null;
    }
}
