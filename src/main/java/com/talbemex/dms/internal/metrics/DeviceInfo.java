/*
 * Collects app and device details and turns them into a JSON body for server calls. loadAppInfo
 * fills the app name, version and SDK version fields from the package manager. toJson calls it
 * each time, then adds the OS, manufacturer, model and app id, plus license or locale fields
 * chosen by its flag.
 */
package com.talbemex.dms.internal.metrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold device specification data.
 */
public class DeviceInfo {
    private final Context context;
    /**
     * These three fields stay null until loadAppInfo runs, so the getters should follow a call to
     * it or to toJson.
     */
    private String appName = null;
    private String appVersion = null;
    private String sdkVersion = null;


    public DeviceInfo(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Load the application information for inclusion in workflow server calls.
     */
    public void loadAppInfo() {
        // Defaults are set first so the fields keep a value if the package lookup throws or either
        // handle is null.
        appName = "Unknown";
        appVersion = "Unknown";

        try {
            String appPackage = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            if (appPackage != null && packageManager != null) {
                String version = packageManager.getPackageInfo(appPackage, 0).versionName;
                // A package with no versionName keeps the Unknown default.
                if (version != null) appVersion = version;
                appName = packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(appPackage, 0)).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set outside the try, so it is filled even when the package lookup throws.
        sdkVersion = "3.0.1";
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    @NonNull
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public String getSdkVersion() {
        return sdkVersion;
    }

    @NonNull
    public JSONObject toJson(boolean resolver) {
        JSONObject json = new JSONObject();
        Resources res = context.getResources();
        loadAppInfo();

        String appPackage = context.getPackageName();

        if (appPackage == null || appPackage.isEmpty()) {
            appPackage = "YOUR_APP_ID";
        }
        Locale locale = res.getConfiguration().locale;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) manufacturer = "None";
        String model = Build.MODEL;
        if (model == null) model = "None";
        // This local shadows the field and holds the OS API level, not the SDK version string.
        String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);

        try {
            json.put("SystemName", "Android");
            json.put("SystemVersion", sdkVersion);
            json.put("Manufacturer", manufacturer);
            json.put("Model", model);
            json.put("AppId", appPackage);
            // True for metric calls, which add the SDK version and a user. False for resolve
            // calls, which send empty coordinates and the locale.
            if (resolver) {
                json.put("MobileSDKVersion", "3.0.1");
                String licenseKey = ServerClient.licenseKey;
                // The user is the license key shared through ServerClient, or the app label when
                // that key is empty.
                if (licenseKey.equals("")) {
                    json.put("ResolverSDKUser", getAppName());
                } else {
                    json.put("ResolverSDKUser", licenseKey);
                }
            } else {
                json.put("Latitude", "");
                json.put("Longitude", "");
                json.put("Language", locale);
            }
            json.put("AppName", appName);
            json.put("AppVersion", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
