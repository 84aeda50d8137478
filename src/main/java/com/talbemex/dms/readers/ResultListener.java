package com.talbemex.dms.readers;

import android.support.annotation.NonNull;

/**
 * Both callbacks carry the ResultType, so one listener can serve image and audio readers and tell
 * which one reported.
 */
public interface ResultListener {
    /**
     * Returns results returned on severl payloads read in the current frame.
     *
     * @param results  Reader results of most recent frame processing.
     * @param resultType reader category that produced the results.
     */
    void onReaderResult(@NonNull ReaderResult results, @NonNull BaseReader.ResultType resultType);

    /**
     * Called if reader from given category failed.
     * Errors from different category could be called asyncronously.
     *
     * @param readError  enumeration value representing error which took place
     * @param resultType reader category that produced the error.
     * */
    void onError(@NonNull BaseReader.ReaderError readError, @NonNull BaseReader.ResultType resultType);
}
