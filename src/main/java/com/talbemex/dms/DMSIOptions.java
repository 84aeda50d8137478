/*
 * Contract for option objects that fill themselves from a parsed JSON object.
 */
package com.talbemex.dms;

import org.json.JSONObject;

/**
 * Options that are read from a JSON dictionary.
 */
public interface DMSIOptions {

    void initWithJSONDictionary(JSONObject dictionary);
}
