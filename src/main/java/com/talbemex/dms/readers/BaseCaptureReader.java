package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.internal.ResultDispatcher;

/**
 * @hide <p>Common base class for all use cases that work with *Capture classes.</p>
 */

public class BaseCaptureReader extends BaseReader {
    @NonNull
    protected ResultListener mResultListener;         //Listener for this reader to notify of success and error results.

    /**
     * Results and errors both go through this one dispatcher, so every notification for this
     * reader takes the same delivery path.
     */
    private final ResultDispatcher resultNotifier = new ResultDispatcher();

    /**
     * Base constructor used with each capture type.
     *
     * @param symbologyMask  Requested symbologies specified as a bitmasked int made up of values from various Reader.Symbology enums.
     * @param listener       Results listener.
     * @param options        Optional parameters.
     * @throws ReaderException
     */
    protected BaseCaptureReader(int symbologyMask, @NonNull ResultListener listener, @Nullable ReaderOptions options) throws ReaderException {
        super(symbologyMask, options);
        mResultListener = listener;
    }

    /**
     * Each call uses the listener held at that moment, so replacing mResultListener redirects
     * later results and errors.
     */
    protected void notifyOfReadResults(@NonNull ReaderResult result, @NonNull ResultType type) {
        resultNotifier.dispatchResult(mResultListener, result, type);
    }

    protected void notifyOfError(@NonNull ReaderError error, @NonNull ResultType type) {
        resultNotifier.dispatchError(mResultListener, error, type);
    }
}
