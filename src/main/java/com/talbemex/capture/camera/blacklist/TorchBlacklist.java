/*
 * Reports whether a device model may use the torch by checking it against a fixed list of model
 * names filled once in a static block.
 */
package com.talbemex.capture.camera.blacklist;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

public class TorchBlacklist {
    private static final List<String> torchModels = new LinkedList<>();

    static {
        torchModels.add("Nexus One");
        torchModels.add("Da Google Phone");
        torchModels.add("Acer Liquid");
        torchModels.add("HTC HD2");
        torchModels.add("ADR6300");
        torchModels.add("SPH-P100");
        torchModels.add("Nexus One");
        torchModels.add("Nexus One");
        torchModels.add("Ally");
    }

    public static boolean isSupported(@NonNull String deviceModel) {
        // List.contains compares with equals, so the match is exact and case-sensitive: "Nexus
        // One" is refused but "nexus one" passes.
        return !torchModels.contains(deviceModel);
    }
}
