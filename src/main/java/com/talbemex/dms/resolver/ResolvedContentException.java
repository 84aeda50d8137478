/*
 * Checked exception carrying only a message, used to report failures while parsing
 * resolved-content JSON.
 */
package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;

public class ResolvedContentException extends Exception
    {
    /**
     * @hide implementation only.
     */
    public ResolvedContentException(@NonNull String message)
        {
        super(message);
        }
    }
