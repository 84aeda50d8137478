/*
 * Holds a sensor name and a darkness threshold read from a JSON object; both keep Java defaults
 * (null and 0.0) until initWithJSONDictionary runs.
 */
package com.talbemex.dms;

import org.json.JSONException;
import org.json.JSONObject;

public class DMSOptionsBrightness implements DMSIOptions {

    private String sensorName;
    private double darknessThreshold;

    /**
     * @return Sensor name
     */
    public String getSensorName() {
        return sensorName;
    }

    /**
     * @return double Darkness Threshold
     */
    public double getDarknessThreshold() {
        return darknessThreshold;
    }

    @Override
    public void initWithJSONDictionary(JSONObject dictionary) {
        // A missing or mistyped key prints a stack trace instead of throwing; if sensorName fails,
        // darknessThreshold is never read and keeps its previous value.
        try {
            sensorName = dictionary.getString("sensorName");
            darknessThreshold = dictionary.getDouble("darknessThreshold");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
