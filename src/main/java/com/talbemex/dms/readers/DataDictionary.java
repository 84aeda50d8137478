package com.talbemex.dms.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values are untyped, so callers cast according to the key they read.
 */
public class DataDictionary {

    //Keys to the dictionary entries
    public static final String Scale = "_Scale";                                        //Entry corresponds to image scale
    public static final String Rotation = "_Rotation";                                  //Entry corresponds to image rotation
    public static final String Decode = "Decode_";                                      //Entry corresponds to decoder name
    public static final String Decoder_ImageTalbemex = "ImageTalbemex";                 //Image Talbemex read
    public static final String Decoder_Barcode = "Barcode";                             //Barcode read
    public static final String Decoder_AudioTalbemex = "AudioTalbemex";                 //Audio Talbemex read
    public static final String ReadRegion = "ReadRegion";

    private HashMap<String, Object> entries;  //Key/Value pairs

    public DataDictionary() {
        entries = new HashMap<>();
    }

    public DataDictionary(@NonNull DataDictionary copyFrom) {
        entries = new HashMap<>();
        // The new dictionary has its own map, but its values are the same object instances as in
        // copyFrom.
        entries.putAll(copyFrom.entries);
    }

    @NonNull
    public Map<String, Object> getMap() {     //Returns a map containing entries for each key in the dictionary
        // Returns the backing map itself, so changes made through it alter this dictionary.
        return entries;
    }

    @NonNull
    public Set<String> getKeys() {            //Returns a set containing all the keys in the dictionary
        // The key set is a view: removing a key from it removes the entry.
        return entries.keySet();
    }

    @Nullable
    public Object getValue(@NonNull String key) {    //Returns the value corresponding to the given key or null if no such value exists
        return entries.get(key);
    }

    public void setValue(@NonNull String key, @NonNull Object value) {     //Sets the key/value pair into the dictionary
        entries.put(key, value);
    }

    public void clear() {                   //Clears all entries
        entries.clear();
    }

    @NonNull
    public DataDictionary copy() {
        DataDictionary newDict = new DataDictionary();
        // HashMap.clone is shallow, so keys and values are shared as in the copy constructor.
        newDict.entries = (HashMap<String, Object>) entries.clone();
        return newDict;
    }

}
