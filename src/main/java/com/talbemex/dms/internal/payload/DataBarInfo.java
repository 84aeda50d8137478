/*
 * Converts between GS1 strings and lists of entries that each hold an application identifier, its
 * value and its description, using the native "Utils" library. Parsing sends the string to native
 * code, which returns JSON, and parseJson turns that JSON into entries. Assembly goes the other
 * way, with a flag that chooses the barcode form or the plain form. Both native calls run under
 * one shared lock. getDataBarInfoForBarcode parses a barcode only when its payload protocol names
 * DataBar.
 */
package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.payload.RawPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBarInfo {

    private static final String TAG = DataBarInfo.class.getCanonicalName();
    static {
        // The native methods below work only after this library loads. If it is missing, class
        // initialization fails.
        System.loadLibrary("Utils");
    }

    private static native String parseGs1String(String gs1String);

    private static native String assembleGs1String(List<DataBarInfo> dataBarInfos, boolean isForBarcode);

    /**
     * One lock for the whole class, so only one native parse or assembly runs at a time across all
     * callers.
     */
    private static final Object lock = new Object();

    @NonNull
    static String getDescriptions(@NonNull List<DataBarInfo> dataBarInfos) {
        return describe(dataBarInfos);
    }

    @NonNull
    static String getFormatted(@NonNull List<DataBarInfo> dataBarInfos) {
        // A null from native assembly becomes an empty string here, so callers of these two
        // helpers never see null.
        String s = getGs1StringForDataBarInfo(dataBarInfos, true);
        return (s != null) ? s : "";
    }

    @NonNull
    static String getUnformattedList(@NonNull List<DataBarInfo> dataBarInfos) {
        String s = getGs1StringForDataBarInfo(dataBarInfos, false);
        return (s != null) ? s : "";
    }

    @Nullable
    static List<DataBarInfo> getDataBarInfoForGs1String(@NonNull String gs1String) {
        String gs1json;

        synchronized (lock) {
            // The JSON is parsed while the lock is still held. A null from native parsing gives a
            // null list.
            if ((gs1json = parseGs1String(gs1String)) != null)
                return parseJson(gs1json);
        }
        return null;
    }

    @Nullable
    static String getGs1StringForDataBarInfo(@NonNull List<DataBarInfo> dataBarInfos, boolean forBarcode) {
        String gs1String;
        synchronized (lock) {
            // The native side always receives an ArrayList. Any other List type is first copied
            // into one.
            List<DataBarInfo> datInf = dataBarInfos instanceof ArrayList ? dataBarInfos : new ArrayList<>(dataBarInfos);
            gs1String = assembleGs1String(datInf, forBarcode);
        }
        return gs1String;
    }

    @Nullable
    static List<DataBarInfo> getDataBarInfoForBarcode(@NonNull String barcodeValue) {
        RawPayload pl = new RawPayload(barcodeValue);
        // Only a protocol containing "DATABAR" is parsed, and then only its base value. Every
        // other barcode gives null.
        if (pl.getProtocol().contains("DATABAR")) {
            return getDataBarInfoForGs1String(pl.getBaseValue());
        }
        return null;
    }

    private static String describe(List<DataBarInfo> dataBarInfos) {
        StringBuilder sb = new StringBuilder();

        // An empty list gives an empty string rather than an empty "DataBarInfo (  )" wrapper.
        if (dataBarInfos.size() > 0) {
            sb.append("DataBarInfo ( ");
            for (DataBarInfo data : dataBarInfos) {
                sb.append(String.format("(AI: %s Value: %s Description: %s) ", data.AI, data.Value, data.Description));
            }
            sb.append(" )");
        }
        return sb.toString();
    }

    @NonNull
    public String AI;

    @NonNull
    public String Value;

    @NonNull
    public String Description;

    public @NonNull String getAI() {
        return AI;
    }

    public @NonNull String getValue() {
        return Value;
    }

    @NonNull
    String getAIDescription() {
        return Description;
    }

    private DataBarInfo(@NonNull String ai, @NonNull String description, @NonNull String value) {
        this.AI = ai;
        this.Description = description;
        this.Value = value;
    }

    private static List<DataBarInfo> parseJson(String json) {
        List<DataBarInfo> dataBarInfoList = null;
        JSONObject mainObject;
        JSONArray list;
        JSONObject aiData;

        try {
            mainObject = new JSONObject(json);
            // The JSON must be an object with an "AI_List" array, and each item needs "AI",
            // "Description" and "Value". An empty array gives null, not an empty list. A missing
            // key anywhere throws, and the whole parse then returns null.
            if ((list = mainObject.getJSONArray("AI_List")).length() > 0) {
                dataBarInfoList = new ArrayList<>();
                for (int count = 0; count < list.length(); ++count) {
                    aiData = list.getJSONObject(count);

                    String ai = aiData.getString("AI");
                    String description = aiData.getString("Description");
                    String value = aiData.getString("Value");

                    DataBarInfo dataBar = new DataBarInfo(ai, description, value);
                    dataBarInfoList.add(dataBar);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return dataBarInfoList;
    }

}
