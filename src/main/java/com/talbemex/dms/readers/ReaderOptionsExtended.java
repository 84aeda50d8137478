package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Byte values live in a map apart from string values, so one key can hold both.
 */
public class ReaderOptionsExtended extends ReaderOptions {

    /**
     * Returns the value corresponding to the given key or null if no such value exists,
     * does nothing if options argument is null
     */
    @Nullable
    public static byte[] isOptionSet(@Nullable ReaderOptionsExtended options, @NonNull String key) {
        // Despite its name, returns the bytes themselves; null for null options or a missing key.
        byte[] value = null;
        if (options != null) {
            value = options.getValueBytes(key);
        }
        return value;
    }

    @Nullable
    public byte[] getValueBytes(@NonNull String key) {
        return valueBytes.get(key);
    }

    public void setValue(@NonNull String key, @NonNull byte[] value) {
        valueBytes.put(key, value);
    }


    @Override
    @NonNull
    public Set<String> getKeys() {
        // Keys present in both maps appear once; the result is a new set, not a live view.
        Set<String> allKeys = new HashSet<String>(super.getKeys());
        allKeys.addAll(valueBytes.keySet());
        return allKeys;
    }

    private final HashMap<String, byte[]> valueBytes = new HashMap<>();     //Key/Value pairs
}
