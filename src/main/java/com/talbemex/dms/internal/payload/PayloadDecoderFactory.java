/*
 * Picks the decoder for a payload. Versions "v8" and "v9" in any letter case, and encoded UPC-E
 * payloads, get the payload-info decoder. All others get the base decoder.
 */
package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;

public class PayloadDecoderFactory {

    public static @NonNull PayloadDecoder create(@NonNull CpmBase cpmBase) {
        if (cpmBase.getVersion().equalsIgnoreCase("v8") || cpmBase.getVersion().equalsIgnoreCase("v9") || cpmBase.isEncodedUPCE()) {
            return new PayloadInfoDecoder(cpmBase);
        } else {
            return new PayloadDecoder(cpmBase);
        }
    }
}
