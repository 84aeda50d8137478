/*
 * Shared string constants for data dictionary keys: elapsed-time labels, a special category name
 * and position keys.
 */
package com.talbemex.dms.internal;

// Internal static constants
public class DataDictionaryInternal {

    // Elapsed times
    public static final String Elapsed_Time = "Elapsed_";
    public static final String Cumulative_Read_Time = "_CumulativeReadTime";


    // Special categories
    public static final String Reader = "Reader";
    /**
     * Same text as Reader, so the two keys compare equal.
     */
    public static final String WatermarkCategory = "Reader";

    // keys used for position information
    public static final String CenterX = "_CenterX";
    public static final String CenterY = "_CenterY";
    public static final String FineLocationX = "_FineLocationX";
    public static final String FineLocationY = "_FineLocationY";
    public static final String CoarseScale = "_CoarseScale";
    public static final String FineScale = "_FineScale";

}
