/*
 * Turns the camera knowledge base JSON text into a RuleSet. parse() builds the root JSONObject,
 * readHeader() copies docType, kbVersion and platform, and parseRules() builds one DeviceRule per
 * element of "rules", filling in its actions with optional CameraParameters, its match criteria,
 * version bounds and name. The RuleSet and the root object are instance state, so calling parse()
 * again writes into the same RuleSet.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the camera knowledge base JSON (header fields and a list of device rules) into a {@link RuleSet}.
 */
class RulesParser {
    /**
     * Created together with the parser and returned by every parse() call, even when nothing is
     * parsed.
     */
    private final RuleSet ruleSet = new RuleSet();
    private JSONObject rootJson;


    private void readHeader() {
        ruleSet.setDocType(
                JsonUtils.getString("docType", rootJson)
        );
        ruleSet.setKbVersion(
                JsonUtils.getString("kbVersion", rootJson)
        );

        ruleSet.setPlatform(
                JsonUtils.getString("platform", rootJson)
        );
    }

    @Nullable
    private CameraParameters parseCameraParameters(JSONObject rule) {
        // Returns null when there is no "parameters" member. Otherwise each field is copied as a
        // string, so a width of "1280" stays text until CameraParameters.getWidth parses it.
        JSONObject parameters = JsonUtils.getJSONObject("parameters", rule);
        CameraParameters cameraParameters = null;
        if( parameters != null ){
            cameraParameters = new CameraParameters();
            cameraParameters.setWidth(JsonUtils.getString("width", parameters));
            cameraParameters.setHeight(JsonUtils.getString("height", parameters));
            cameraParameters.setLimited(JsonUtils.getString("limited", parameters));
            cameraParameters.setPostProcessing(JsonUtils.getString("postProcessing", parameters));
            cameraParameters.setSettings(JsonUtils.getString("settings", parameters));
        }
        return cameraParameters;
    }

    @Nullable
    private List<Action> parseActions(JSONObject rule) {
        List<Action> parsedActions = null;

        JSONArray actions = JsonUtils.getJSONArray("actions", rule);
        // A missing or empty "actions" array leaves the result null rather than an empty list.
        if (actions != null && actions.length() > 0) {
            parsedActions = new ArrayList<>();

            for (int i = 0; i < actions.length(); i++) {
                Action action = new Action();
                try {
                    action.setAction(
                            JsonUtils.getString("action", actions.getJSONObject(i))
                    );

                    action.setParameters(
                            parseCameraParameters(actions.getJSONObject(i))
                    );

                    parsedActions.add(action);

                } catch (JSONException e) {
                    // A JSONException on element i ends the loop but keeps the actions parsed
                    // before it. For example, with three entries and a non-object at index 1, only
                    // the first action is returned.
                    e.printStackTrace();
                    break;
                }
            }
        }

        return parsedActions;
    }

    @Nullable
    private MatchCriteria parseMatchCriteria(String fieldName, JSONObject json) {
        MatchCriteria modelNameMatch = null;
        JSONObject modelName = JsonUtils.getJSONObject(fieldName, json);
        if (modelName != null) {
            modelNameMatch = new MatchCriteria(modelName);
        }

        return modelNameMatch;
    }

    private void parseRules() throws JSONException {
        List<DeviceRule> parsedDeviceRules = null;
        JSONArray rules = JsonUtils.getJSONArray("rules", rootJson);
        if (rules != null && rules.length() > 0) {
            parsedDeviceRules = new ArrayList<>();
            for (int i = 0; i < rules.length(); i++) {
                DeviceRule deviceRule = new DeviceRule();
                // Unlike in parseActions, a non-object element here throws out of parse() and
                // stops the whole document, after readHeader has already filled the header fields.
                JSONObject rule = rules.getJSONObject(i);

                deviceRule.setActions(
                        parseActions(rule)
                );

                deviceRule.setModelName(
                        parseMatchCriteria("modelName", rule)
                );

                deviceRule.setBrand(
                        parseMatchCriteria("brand", rule)
                );

                deviceRule.setHardware(
                        parseMatchCriteria("hardware", rule)
                );

                deviceRule.setManufacturer(
                        parseMatchCriteria("manufacturer", rule)
                );

                deviceRule.setMaxDMSDKVersion(JsonUtils.getString("maxDMSDKVersion", rule));
                deviceRule.setMinDMSDKVersion(JsonUtils.getString("minDMSDKVersion", rule));

                deviceRule.setMaxOSVersion(JsonUtils.getString("maxOSVersion", rule));
                deviceRule.setMinOSVersion(JsonUtils.getString("minOSVersion", rule));

                deviceRule.setRuleName(JsonUtils.getString("ruleName", rule));

                parsedDeviceRules.add(deviceRule);
            }
        }

        // Runs even when "rules" is missing or empty, and then sets the device rules to null.
        ruleSet.setDeviceRules(parsedDeviceRules);
    }

    @NonNull
    RuleSet parse(@NonNull String json) throws JSONException {
        // Null or empty input skips all reading and returns the RuleSet without header or rules.
        // Malformed text throws JSONException from the JSONObject constructor.
        if ( json != null && !json.isEmpty()) {
            rootJson = new JSONObject(json);
            readHeader();
            parseRules();
        }
        return ruleSet;
    }
}
