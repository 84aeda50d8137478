/*
 * Static helpers that parse payload strings through CpmBase. isCpmPayload and resolveLocally apply
 * the same QR test, so a payload resolves either through the server or locally, never both.
 * normalize and toPathSegment rework CPM path strings.
 */
package com.talbemex.dms.internal.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Decides how a payload is resolved and converts CPM paths for the resolver.
 */
public class CpmPayloadCheck {

    private CpmPayloadCheck() {}

    /**
     * Watermarks and 1D barcodes are resolved by the server. A QR code carries its content itself.
     */
    public static boolean isCpmPayload(@NonNull Payload payload) {
        return !new CpmBase(payload.getPayloadString()).isQRCode();
    }

    /**
     * The CPM path as one URL path segment. Dots are kept, a space becomes "%20".
     */
    @NonNull
    public static String toPathSegment(@NonNull String cpmPath) {
        try {
            // URLEncoder writes a space as '+' and a literal '+' as '%2B', so the replace only
            // touches spaces: "a b+c.d" becomes "a+b%2Bc.d" and then "a%20b%2Bc.d".
            return URLEncoder.encode(cpmPath, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch exists only because encode
            // declares the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Content of a payload that needs no server: the QR code text, titled with its description.
     * Null for a payload that cannot be resolved locally.
     */
    @Nullable
    public static ResolvedContent resolveLocally(@NonNull String baseUrl, @NonNull Payload payload) {
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        if (!cpm.isQRCode()) {
            return null;
        }
        String title = (String) payload.getRepresentation(Payload.BasicRepresentation.Description);
        return new ResolvedContent(payload, title, null, null, cpm.getValue(), "", true);
    }

    /**
     * The plain CPM path of a path the server returns, which may be obscured.
     */
    @NonNull
    public static String normalize(@NonNull String payloadPath) {
        CpmBase cpm = new CpmBase(payloadPath);
        return cpm.isObscured() ? cpm.getObscuredCpmPath(false) : payloadPath;
    }

    /**
     * Only image watermarks with a version and a hex value can be obscured and restored.
     */
    public static boolean canObscure(@NonNull Payload payload) {
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        // The whole value must be hex with at least one digit, so "1A2b" passes while an empty
        // value or "12G" fails.
        return cpm.isImageWatermark() && !cpm.getVersion().isEmpty() && cpm.getValue().matches("[0-9A-Fa-f]+");
    }
}
