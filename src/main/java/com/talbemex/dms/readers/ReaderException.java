package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.talbemex.dms.internal.SdkInitProvider;

public class ReaderException extends Exception {
    public ReaderException(@NonNull String errorMessage) {
        super(errorMessage);
    }

    /**
     * The message is resolved through SdkInitProvider.getAppContext(), which must be available at
     * construction.
     */
    public ReaderException(@StringRes int errorMessage) {
        super(SdkInitProvider.getAppContext().getResources().getString(errorMessage));
    }
}
