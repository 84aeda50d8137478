/*
 * Turns a JSON knowledge base into one chosen device rule and answers camera questions from it.
 * load parses the text and tries the rules in order against model, brand, hardware, manufacturer,
 * OS release and SDK version. It keeps the rule name, the KB version and the first non-null
 * parameters it finds. Before load, or when nothing matches, the getters give empty strings and
 * the default resolution, and adjustParameters only sets the preview size. Calling load again
 * replaces all of this.
 */
package com.talbemex.dms.imported.rules;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;

/**
 * The camera settings chosen for this device by the camera knowledge base (KB). The KB comes from
 * the CameraKbJson reader option, or else from the file that KbUpdateTask installs. The first rule
 * whose criteria match this device wins; the first of its actions that has parameters gives the
 * resolution and the settings string ("key=value;key=value") for both camera APIs.
 */
public class CameraSettingsCache {

    private static final String TAG = "CameraSettingsCache";
    /**
     * Package-visible so KbUpdateTask writes to the very file this class reads back.
     */
    static final String KB_DIR = "camerasettings";
    static final String KB_FILE = "CameraSettingsKB_Android.json";

    private boolean loaded = false;
    private String version = "";
    private String ruleName = "";
    /**
     * Null until a matched rule has an action with parameters; every getter falls back to a
     * default while it is null.
     */
    @Nullable
    private CameraParameters parameters;

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads kbJson, or the installed KB file when it is null. A missing file or bad JSON leaves
     * the defaults. The cache counts as loaded either way, so it is not reloaded on every call.
     */
    public void load(@Nullable String kbJson) {
        // Cleared first so that a reload which fails or matches nothing does not keep the previous
        // rule.
        version = "";
        ruleName = "";
        parameters = null;
        try {
            // A non-null kbJson wins even when a file is installed; with neither, json stays null
            // and nothing is parsed.
            String json = (kbJson != null) ? kbJson : readInstalledKb();
            if (json != null) {
                RuleSet ruleSet = new RulesParser().parse(json);
                if (ruleSet.getKbVersion() != null) {
                    version = ruleSet.getKbVersion();
                }
                // A KB without a version leaves version empty; findRule gives null when no rule
                // matches, and applyRule then keeps the defaults.
                applyRule(findRule(ruleSet.getDeviceRules()));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Unable to load the camera settings KB", e);
        }
        loaded = true;
    }

    @Nullable
    static File getInstalledKbFile() {
        Context context = SdkInitProvider.getAppContext();
        // Context.getDir creates the private folder when it is missing, so asking for the file
        // also creates its directory.
        return (context == null) ? null : new File(context.getDir(KB_DIR, Context.MODE_PRIVATE), KB_FILE);
    }

    @Nullable
    private static String readInstalledKb() throws IOException {
        File file = getInstalledKbFile();
        // A missing file is not an error: null means there is no KB, and load still marks the
        // cache loaded.
        if (file == null || !file.exists()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Nullable
    private static DeviceRule findRule(@Nullable List<DeviceRule> rules) {
        if (rules != null) {
            for (DeviceRule rule : rules) {
                // All six tests must pass and rules are tried in list order, so a broad rule
                // placed before a specific one shadows it.
                if (matches(rule.getModelName(), Build.MODEL)
                        && matches(rule.getBrand(), Build.BRAND)
                        && matches(rule.getHardware(), Build.HARDWARE)
                        && matches(rule.getManufacturer(), Build.MANUFACTURER)
                        && inRange(Build.VERSION.RELEASE, rule.getMinOSVersion(), rule.getMaxOSVersion())
                        && inRange(Manager.getInstance().getSdkVersion(), rule.getMinDMSDKVersion(), rule.getMaxDMSDKVersion())) {
                    return rule;
                }
            }
        }
        return null;
    }

    private void applyRule(@Nullable DeviceRule rule) {
        if (rule == null) {
            return;
        }
        // The name is kept even when no action has parameters, so getCurrentRuleName can report a
        // match that leaves the defaults in place.
        ruleName = (rule.getRuleName() != null) ? rule.getRuleName() : "";
        if (rule.getActions() != null) {
            for (Action action : rule.getActions()) {
                if (action.getParameters() != null) {
                    parameters = action.getParameters();
                    return;
                }
            }
        }
    }

    /**
     * Absent criteria match every device. Present ones match when the value equals (ignoring
     * case) one of "matches", contains one of "contains" or starts with one of "startsWith".
     */
    private static boolean matches(@Nullable MatchCriteria criteria, @Nullable String value) {
        if (criteria == null) {
            return true;
        }
        // A null device field fails any criteria that are present, but passes when the criteria
        // are absent.
        if (value == null) {
            return false;
        }
        // Only exact matches ignore case; contains and startsWith are case-sensitive. Example: for
        // "Pixel 7", matches ["pixel 7"] succeeds while contains ["pixel"] fails. Criteria whose
        // lists are all null or empty match nothing.
        if (criteria.getMatches() != null) {
            for (String s : criteria.getMatches()) {
                if (value.equalsIgnoreCase(s)) return true;
            }
        }
        if (criteria.getContains() != null) {
            for (String s : criteria.getContains()) {
                if (value.contains(s)) return true;
            }
        }
        if (criteria.getStartsWith() != null) {
            for (String s : criteria.getStartsWith()) {
                if (value.startsWith(s)) return true;
            }
        }
        return false;
    }

    private static boolean inRange(@NonNull String version, @Nullable String min, @Nullable String max) {
        // Both bounds are inclusive and either may be missing. Example: release "12" with min "9"
        // and max "12" is in range, since the second comparison gives 0.
        return (min == null || compareVersions(version, min) >= 0)
                && (max == null || compareVersions(version, max) <= 0);
    }

    /**
     * Compares dotted version numbers part by part, so "10" is above "9.1". A part that is not a
     * number counts as 0.
     */
    private static int compareVersions(@NonNull String a, @NonNull String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // The shorter version counts as padded with zeros, so "8" equals "8.0.0".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // The first part that differs decides, and its difference is returned: "10" against
            // "9.1" gives 10 - 9 = 1.
            int diff = versionPart(pa, i) - versionPart(pb, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // A part such as "1-beta", or one too large for an int, throws and counts as 0.
            return (i < parts.length) ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sets the supported preview size closest in area to the recommended resolution, then each
     * key=value pair of the rule's settings.
     */
    @NonNull
    public Camera.Parameters adjustParameters(@NonNull Camera.Parameters params) {
        // When the camera lists no sizes, the preview size is left alone and only the settings are
        // applied.
        Point target = getRecommendedResolution();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            AreaPoint wanted = new AreaPoint(target.x, target.y);
            AreaPoint best = null;
            for (Camera.Size size : sizes) {
                AreaPoint p = new AreaPoint(size.width, size.height);
                // Only a strictly smaller distance replaces best, so among sizes equally close the
                // earliest listed one is kept.
                if (best == null || Math.abs(p.compareTo(wanted)) < Math.abs(best.compareTo(wanted))) {
                    best = p;
                }
            }
            params.setPreviewSize(best.x, best.y);
        }
        if (parameters != null && parameters.getSettings() != null) {
            // Pairs are split on ';' and then at the first '=' only: "iso=100;;scene=a=b" sets iso
            // to "100" and scene to "a=b", and skips the empty pair.
            for (String pair : parameters.getSettings().split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[0].isEmpty()) {
                    // Pairs are applied in string order, so a repeated key ends up with its last
                    // value.
                    params.set(kv[0].trim(), kv[1].trim());
                }
            }
        }
        return params;
    }

    /**
     * The rule's settings string, or settings itself when no rule gives one.
     */
    @NonNull
    public String adjustParameterString(@NonNull String settings) {
        // Unlike adjustParameters, this replaces the caller's string as a whole instead of merging
        // pairs into it.
        return (parameters != null && parameters.getSettings() != null) ? parameters.getSettings() : settings;
    }

    /**
     * The rule's width and height, else 1920x1080.
     */
    @NonNull
    public Point getRecommendedResolution() {
        CameraParameters p = (parameters != null) ? parameters : new CameraParameters();
        return new Point(p.getWidth(), p.getHeight());
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    @NonNull
    public String getCurrentRuleName() {
        return ruleName;
    }
}
