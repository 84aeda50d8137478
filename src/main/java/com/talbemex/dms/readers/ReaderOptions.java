package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Set;

/**
 * Every value is stored as a string; integers are kept in decimal and parsed back by
 * getIntegerValue.
 */
public class ReaderOptions {

    //Option key for the interval between inverted barcode reads.
    public static final String InvertedBarcodeInterval = "InvertedReadInterval";
    //Option key that enables image frame storage.
    public static final String EnableImageFrameStorage = "EnableImageFrameStorage";

    private final HashMap<String, String> values;     //Key/Value pairs

    public ReaderOptions() {
        values = new HashMap<>();
    }

    /**
     * Null options means no option is present.
     */
    public static boolean isOptionPresent(@Nullable ReaderOptions options, @NonNull String key) {
        boolean present = false;
        if (options != null) {
            String value = options.getValue(key);
            present = (value != null);
        }
        return present;
    }

    /**
     * Exact, case-sensitive comparison; false for null options or a missing key.
     */
    public static boolean isOptionSet(@Nullable ReaderOptions options, @NonNull String key, @NonNull String keyValue) {
        boolean option = false;
        if (options != null) {
            String value = options.getValue(key);
            if (value != null)
                option = value.equals(keyValue);
        }
        return option;
    }

    public static int getIntegerValue(@Nullable ReaderOptions options, @NonNull String key, int defaultValue) {
        int value = defaultValue;
        if (options != null) {
            String strValue = options.getValue(key);
            if (strValue != null) {
                try {
                    // A non-numeric or out-of-range value such as "abc" or "99999999999" yields
                    // defaultValue instead of throwing.
                    value = Integer.parseInt(strValue);
                } catch (NumberFormatException ex) {
                    //Ignore invalid values
                }
            }
        }
        return value;
    }

    /**
     * Returns a set containing all the keys in the options.
     */
    @NonNull
    public Set<String> getKeys() {
        return values.keySet();
    }

    /**
     * Returns the value corresponding to the given key or null if no such value exists.
     */
    @Nullable
    public String getValue(@NonNull String key) {
        return values.get(key);
    }

    /**
     * Sets the key/value option.
     */
    public void setValue(@NonNull String key, @NonNull String value) {
        // Replaces any earlier value for the same key.
        values.put(key, value);
    }

    public void setValue(@NonNull String key, int value) {
        values.put(key, Integer.toString(value));
    }
}
