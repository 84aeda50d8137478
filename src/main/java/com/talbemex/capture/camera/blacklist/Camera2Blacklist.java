/*
 * Decides from a device model string and an SDK level whether a device is allowed, by scanning a
 * fixed list of model fragments, each paired with an SDK level, in one static call.
 */
package com.talbemex.capture.camera.blacklist;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class Camera2Blacklist {
    private static final List<BlacklistEntry> blockedDevices = Arrays.asList(new BlacklistEntry("F510", -1),
                                                                             new BlacklistEntry("H950", -1),
                                                                             new BlacklistEntry("H955", -1),
                                                                             new BlacklistEntry("H959", -1),
                                                                             new BlacklistEntry("LS996", -1),
                                                                             new BlacklistEntry("US995", -1),
                                                                             new BlacklistEntry("HTC U Play", -1),
                                                                             new BlacklistEntry("HTC Desire 10 pro", -1));

    public static boolean isSupported(@NonNull String deviceModel, int sdkVersion) {
        for (BlacklistEntry entry : blockedDevices) {
            // Matching is by substring, so model "LG-H950" hits entry "H950". A level of -1
            // matches every SDK level, and any other value matches only that exact level. Every
            // entry here uses -1, so a listed model is refused on any SDK.
            if ((deviceModel.contains(entry.model) && (entry.level == -1 || entry.level == sdkVersion))) {
                return false;
            }
        }

        return true;
    }

}
