/*
 * Callback for resolve outcomes: the resolved content on success, or the failed payload with its
 * ResolveError.
 */
package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;

import com.talbemex.dms.payload.Payload;

public interface ResolveListener
{
    void onPayloadResolved(@NonNull ResolvedContent resolvedContent);
    void onError(@NonNull Payload payload, @NonNull Resolver.ResolveError error);
}
