/*
 * Mutable holder for one parsed KB: header strings and the ordered list of device rules. It is
 * package-private and filled through setters. CameraSettingsCache reads only the KB version and
 * the rule list, and the list order decides which rule wins.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * The header fields and device rules of one camera knowledge base. Every field may be null.
 */
class RuleSet {

    private String docType;
    private String kbVersion;
    private String platform;
    private List<DeviceRule> deviceRules;

    void setDocType(@Nullable String docType) {
        this.docType = docType;
    }

    @Nullable
    String getKbVersion() {
        return kbVersion;
    }

    void setKbVersion(@Nullable String kbVersion) {
        this.kbVersion = kbVersion;
    }

    void setPlatform(@Nullable String platform) {
        this.platform = platform;
    }

    @Nullable
    List<DeviceRule> getDeviceRules() {
        return deviceRules;
    }

    void setDeviceRules(@Nullable List<DeviceRule> deviceRules) {
        this.deviceRules = deviceRules;
    }
}
