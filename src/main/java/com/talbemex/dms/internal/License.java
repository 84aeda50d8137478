/*
 * Checks a license string through a native call from the "Utils" library, which returns JSON. The
 * JSON supplies the status and the user, password and server values, and the getters release these
 * values only while the status is Valid.
 */
package com.talbemex.dms.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class License {

    public enum LicenseStatus {
        Valid,
        Expired,
        Invalid,
        Unknown
    }

    static {
        System.loadLibrary("Utils");
    }

    private LicenseStatus status = LicenseStatus.Unknown;
    private String user;
    private String pass;
    private String server;

    private void parseLicenseJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            this.user = json.getString("user");
            this.pass = json.getString("pass");
            this.server = json.getString("server");
            // The result number indexes the enum in declaration order: 0 Valid, 1 Expired, 2
            // Invalid, 3 Unknown.
            this.status = LicenseStatus.values()[json.getInt("result")];
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private native String validateLicense(String licenseStr);

    @NonNull
    public LicenseStatus validate(@NonNull String licenseStr) {
        String result = null;
        // An empty string skips the native call and returns the status from any earlier call,
        // initially Unknown.
        if (licenseStr.isEmpty() == false) {
            result = validateLicense(licenseStr);
        }
        if (result != null) {
            parseLicenseJson(result);
        }
        return status;
    }

    @Nullable
    public String getUser() {
        // Null whenever the last parsed status is not Valid, even if a user was parsed.
        return status == LicenseStatus.Valid ? user : null;
    }

    @Nullable
    public String getPassword() {
        return status == LicenseStatus.Valid ? pass : null;
    }

    @Nullable
    public String getServer() {
        return status == LicenseStatus.Valid ? server : null;
    }
}
