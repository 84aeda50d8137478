/*
 * Signs text with HMAC-SHA512 under a secret and returns the digest as Base64 with no line breaks.
 * It returns an empty string if the algorithm or key is rejected.
 */
package com.talbemex.dms.internal.metrics;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacSigner {
    static String sign(String content, String secret) {
        String result = "";
        try {
            // Both the key and the content are turned into bytes with the platform default
            // charset.
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HMACSHA512");
            Mac mac = Mac.getInstance("HMACSHA512");
            mac.init(signingKey);
            mac.update(content.getBytes());

            byte[] rawHmac = mac.doFinal();
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }
}
