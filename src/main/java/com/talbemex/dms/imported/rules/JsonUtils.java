/*
 * Static wrappers over org.json lookups that give null where the plain getters would throw
 * JSONException, so callers test for null instead of catching.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups that answer null for an absent key instead of throwing.
 */
class JsonUtils {

    private JsonUtils() {}

    /**
     * Null when the key is absent or null. Numbers and booleans come back as their text.
     */
    @Nullable
    static String getString(@NonNull String key, @NonNull JSONObject json) {
        // isNull is true both for a missing key and for an explicit JSON null, so the two cannot
        // be told apart.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Nullable
    static JSONObject getJSONObject(@NonNull String key, @NonNull JSONObject json) {
        // optJSONObject also gives null when the key holds another type, such as a string.
        return json.optJSONObject(key);
    }

    @Nullable
    static JSONArray getJSONArray(@NonNull String key, @NonNull JSONObject json) {
        return json.optJSONArray(key);
    }

    /**
     * Null for a null array, so a missing key stays distinct from an empty list.
     */
    @Nullable
    static List<String> toStringList(@Nullable JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        // Elements are read with optString, so numbers in the array come back as text.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
