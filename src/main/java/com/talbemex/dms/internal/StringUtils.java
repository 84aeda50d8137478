package com.talbemex.dms.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * String helpers: a null-or-empty test that also treats the literal "null" as empty, and
 * fixed-width zero padding.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(@Nullable String s) {
        // The text "null", for example from a JSON field, counts as empty.
        return s == null || s.equals("null") || s.length() == 0;
    }

    @NonNull
    public static String padLeft(@NonNull String data, int len) {
        StringBuilder strBuilder = null;

        // Pads with zeros or keeps the rightmost len characters: padLeft("42", 5) gives "00042"
        // and padLeft("12345", 3) gives "345".
        int padLen = len - data.length();
        if (padLen > 0) {
            strBuilder = new StringBuilder(data);
            for (int i = 0; i < padLen; ++i) {
                strBuilder.insert(0, "0");
            }
            return strBuilder.toString();

        }  else if (padLen < 0) {
            return data.substring(-padLen);
        }

        return data;
    }
}
