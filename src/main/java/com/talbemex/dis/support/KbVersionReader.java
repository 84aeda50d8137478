/*
 * Reads a file as UTF-8 JSON and returns its kbVersion string, or null if the file cannot be read
 * or parsed.
 */
package com.talbemex.dis.support;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KbVersionReader {
    @Nullable
    public static String readKbVersion(@NonNull String kbFileName) {
        String result = null ;

        try {
            FileInputStream dmsKbFileIS = new FileInputStream(kbFileName);
            byte [] bytes = new byte[dmsKbFileIS.available()];
            dmsKbFileIS.read(bytes);
            dmsKbFileIS.close();
            String text = new String(bytes, "UTF-8");
            JSONObject json = new JSONObject(text);
            // optString returns an empty string, not null, when the key is absent.
            result = json.optString("kbVersion");
        } catch (IOException|JSONException ignore) {}

        return result;
    }
}
