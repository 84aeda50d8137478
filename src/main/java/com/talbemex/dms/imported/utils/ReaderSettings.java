/*
 * Loads three reader settings from ReaderOptions: debug logging from "OptionEntry6" and disabled
 * metrics from "OptionEntry2", each on only for the value "1", and the camera knowledge base JSON
 * text from "CameraKbJson".
 */
package com.talbemex.dms.imported.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.readers.ReaderOptions;

import java.util.Set;

public class ReaderSettings {

    private boolean metricsDisabled = false;
    private String cameraKbJson;
    private boolean debugLoggingEnabled = false;

    private void reset(){
        metricsDisabled = false;
        cameraKbJson = null;
        debugLoggingEnabled = false;
    }

    public void load(@NonNull ReaderOptions opt){

        Set< String > bundleKeys = opt.getKeys();
        String value;

        // Clears the earlier values first, so keys missing from this ReaderOptions fall back to
        // the defaults instead of keeping what a previous load() set.
        reset();

        for(String key:bundleKeys){
            value= opt.getValue(key);
            // Null or empty values are skipped, so an empty CameraKbJson leaves hasCameraKbJson()
            // false.
            if(value!=null && !value.isEmpty()) {
                switch (key){
                    case "OptionEntry6":
                        debugLoggingEnabled = value.equals("1");
                    break;

                    case "OptionEntry2":
                        metricsDisabled = value.equals("1");
                    break;

                    case "CameraKbJson":
                        cameraKbJson = value;
                    break;
                }
            }
        }
    }

    public boolean isMetricsDisabled() {
        return metricsDisabled;
    }

    @Nullable
    public String getCameraKbJson() {
        return cameraKbJson;
    }

    public boolean hasCameraKbJson(){
        return cameraKbJson!=null;
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }
}
