/*
 * Names the preset reader option entries and values that are not set by the user. Each constant's
 * text matches its own identifier, so a key is the same string wherever it is used. These sit
 * beside CameraKbJson, the one key here that follows a different naming pattern.
 */
package com.talbemex.dms.internal;

// Defines constants for reader option entry strings that are preset, not user set.
public class ReaderOptionsInternal {

    /**
     * The value equals the field name, so any code looking up the plain string "OptionEntry1"
     * finds the same entry.
     */
    public static final String OptionEntry1 = "OptionEntry1";
    public static final String OptionEntry2 = "OptionEntry2";
    public static final String OptionEntry3 = "OptionEntry3";
    public static final String OptionEntry4 = "OptionEntry4";
    public static final String OptionEntry5 = "OptionEntry5";
    public static final String OptionEntry6 = "OptionEntry6";
    public static final String OptionEntry7 = "OptionEntry7";
    public static final String OptionEntry8 = "OptionEntry8";
    public static final String OptionEntryUN = "OptionEntryUN";
    public static final String OptionEntryPS = "OptionEntryPS";
    public static final String OptionEntryKB = "OptionEntryKB";
    public static final String OptionValue1 = "OptionValue1";
    public static final String OptionValue2 = "OptionValue2";
    public static final String OptionValue3 = "OptionValue3";
    public static final String OptionEntry9 = "OptionEntry9";
    public static final String OptionEntry11 = "OptionEntry11";
    public static final String OptionEntry12 = "OptionEntry12";
    public static final String OptionEntry14 = "OptionEntry14";
    public static final String OptionEntry15 = "OptionEntry15";
    public static final String OptionEntry16 = "OptionEntry16";
    public static final String OptionEntry17 = "OptionEntry17";
    public static final String OptionEntry18 = "OptionEntry18";
    public static final String OptionEntry19 = "OptionEntry19";


    /**
     * This key does not follow the OptionEntry naming pattern used above.
     */
    public static final String CameraKbJson = "CameraKbJson";
}
