package com.talbemex.dms;

import org.json.JSONException;
import org.json.JSONObject;

public class DMSOptionsColor implements DMSIOptions {

    private boolean legacyFormat;

    /**
     * treat watermark as "legacy" format.
     *
     * @return "true" if "legacyFormat" was set to 1.
     */
    public boolean isLegacyFormat() {
        return legacyFormat;
    }

    @Override
    public void initWithJSONDictionary(JSONObject dictionary) {
        try {
            // Only a value reading as 1 gives true, and 0 or 2 give false. A missing key is
            // swallowed and leaves the flag unchanged.
            legacyFormat = dictionary.getInt("legacyFormat") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
