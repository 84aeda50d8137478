/*
 * Plain mutable holder set through its setters; CameraSettingsCache takes the first action whose
 * parameters are not null.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.Nullable;

/**
 * One action of a device rule: its name and the camera parameters it applies.
 */
class Action {

    private String action;
    private CameraParameters parameters;

    void setAction(@Nullable String action) {
        this.action = action;
    }

    @Nullable
    CameraParameters getParameters() {
        return parameters;
    }

    void setParameters(@Nullable CameraParameters parameters) {
        this.parameters = parameters;
    }
}
