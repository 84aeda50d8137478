/*
 * Plain holder for one device rule from the camera knowledge base: the actions to apply, four
 * optional MatchCriteria for model name, brand, hardware and manufacturer, minimum and maximum
 * DMSDK and OS versions, and a rule name. RulesParser fills each field through the setters. Any
 * field absent from the JSON stays null, so every getter's result needs a null check.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.Nullable;

import java.util.List;

class DeviceRule {
    /**
     * Null when the rule's JSON has no "actions" array or the array is empty.
     */
    private List<Action> actions;
    /**
     * Each criterion is null when its JSON object is absent from the rule.
     */
    private MatchCriteria modelName;
    private MatchCriteria brand;
    private MatchCriteria hardware;
    private MatchCriteria manufacturer;

    /**
     * Version bounds are kept exactly as the JSON text, and nothing in this class parses or
     * compares them.
     */
    private String maxDMSDKVersion;
    private String minDMSDKVersion;

    private String maxOSVersion;
    private String minOSVersion;

    /**
     * Copied from the rule's "ruleName" string, and null when that key is missing.
     */
    private String ruleName;

    @Nullable
    String getMinOSVersion() {
        return minOSVersion;
    }

    void setMinOSVersion(@Nullable String minOSVersion) {
        this.minOSVersion = minOSVersion;
    }

    @Nullable
    String getMaxOSVersion() {
        return maxOSVersion;
    }

    void setMaxOSVersion(@Nullable String maxOSVersion) {
        this.maxOSVersion = maxOSVersion;
    }

    @Nullable
    String getMinDMSDKVersion() {
        return minDMSDKVersion;
    }

    void setMinDMSDKVersion(@Nullable String minDMSDKVersion) {
        this.minDMSDKVersion = minDMSDKVersion;
    }

    @Nullable
    String getMaxDMSDKVersion() {
        return maxDMSDKVersion;
    }

    void setMaxDMSDKVersion(@Nullable String maxDMSDKVersion) {
        this.maxDMSDKVersion = maxDMSDKVersion;
    }

    @Nullable
    public MatchCriteria getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(@Nullable MatchCriteria manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Nullable
    public MatchCriteria getHardware() {
        return hardware;
    }

    public void setHardware(@Nullable MatchCriteria hardware) {
        this.hardware = hardware;
    }

    @Nullable
    public MatchCriteria getBrand() {
        return brand;
    }

    public void setBrand(@Nullable MatchCriteria brand) {
        this.brand = brand;
    }

    @Nullable
    public List<Action> getActions() {
        return actions;
    }

    public void setActions(@Nullable List<Action> actions) {
        this.actions = actions;
    }

    @Nullable
    public MatchCriteria getModelName() {
        return modelName;
    }

    public void setModelName(@Nullable MatchCriteria modelName) {
        this.modelName = modelName;
    }

    @Nullable
    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(@Nullable String ruleName) {
        this.ruleName = ruleName;
    }
}
