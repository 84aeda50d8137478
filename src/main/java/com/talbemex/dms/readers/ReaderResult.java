package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.payload.Payload;

import java.util.List;
import java.util.Map;

/**
 * Metadata is keyed by Payload, so lookups rely on its equals and hashCode, and each payload may
 * have several DataDictionary entries; every object-returning getter may give null.
 */
public interface ReaderResult {

    /**
     * Returns the symbologies processed by the readers.
     *
     * @return int.
     */
    int getSymbologiesProcessed();

    /**
     * Returns an image frame corresponding to this particular frame.
     *
     * @return image frame object.
     */
    @Nullable
    ImageFrame getImageFrame();

    /**
     * Returns the frame number for this particular frame.
     *
     * @return int.
     */
    int getFrameNumber();

    /**
     * Returns all payloads read in the current frame on which analysis terminated.
     *
     * @return Payload list.
     */
    @Nullable
    List<Payload> getPayloads();

    /**
     * Returns the newly found payloads in the current frame on which analysis terminated.
     *
     * @return Payload list.
     */
    @Nullable
    List<Payload> getNewPayloads();

    /**
     * Returns the metadata corresponding to all payloads read in the current frame on which analysis terminated.
     *
     * @return to map between payloads and metadata
     */
    @Nullable
    Map<Payload, List<DataDictionary>> getMetadataForAllPayloads();

    /**
     * Returns the metadata corresponding to given payload or null if no such payload exists.
     *
     * @return list of metadata
     */
    @Nullable
    List<DataDictionary> getMetadata(@NonNull Payload payload);
}
