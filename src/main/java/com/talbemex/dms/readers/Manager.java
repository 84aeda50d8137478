/*
 * Process-wide singleton that holds the reader settings and a cache of camera settings built from
 * a knowledge-base JSON, and turns reader and resolver error codes into localized messages.
 * BaseReader's constructor passes any non-null options to applyOptions, which reloads the settings
 * and, when they carry a KB JSON, the camera cache. Each camera query first calls
 * refreshCameraSettings, which, when the settings hold no KB JSON, starts a background update
 * scheduler once and reloads the cache after the update task reports a newer result. Message
 * lookups need SdkInitProvider's application context to be available.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;
import android.hardware.Camera;
import android.support.annotation.NonNull;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.rules.CameraSettingsCache;
import com.talbemex.dms.imported.rules.KbUpdateTask;
import com.talbemex.dms.imported.rules.KbUpdateScheduler;
import com.talbemex.dms.imported.utils.ReaderSettings;
import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.stats.Scheduler;
import com.talbemex.dms.resolver.Resolver;

public class Manager {

    private static Manager instance = null;

    private final ReaderSettings settings;
    private KbUpdateScheduler kbUpdateScheduler = null;
    private final CameraSettingsCache cameraSettingsCache;
    /**
     * Wall-clock time of the last cache load done by refreshCameraSettings; it starts at 0 and is
     * compared with the update task's time to decide whether a reload is due.
     */
    private long lastUpdateTime;

    private Manager() {
        settings = new ReaderSettings();
        cameraSettingsCache = new CameraSettingsCache();

        //Get early initialization
        AppMetricsTracker.getInstance();
    }

    @NonNull
    public static Manager getInstance() {
        // The instance is created on the first call and reused after that, so every reader shares
        // the same settings and cache.
        if (instance == null) {
            instance = new Manager();
        }

        return instance;
    }

    private void refreshCameraSettings() {
        // forceUpdate can only become true when the settings have no KB JSON of their own, because
        // only then does the background update path run.
        boolean forceUpdate = false;
        if (!settings.hasCameraKbJson()) {
            // The scheduler is created and started just once, and later calls reuse it.
            if (kbUpdateScheduler == null) {
                kbUpdateScheduler = new KbUpdateScheduler();
                kbUpdateScheduler.start();
            }

            KbUpdateTask ruleTask = KbUpdateTask.getInstance();
            if (ruleTask.isComplete()) {
                long currentUpdateTime = ruleTask.getLastUpdateTime();
                // Example: a cache load at time 1000 sets lastUpdateTime to 1000, so a completed
                // task reporting 1500 forces a reload on the next call, while one reporting 900
                // does not.
                if (currentUpdateTime > lastUpdateTime) {
                    forceUpdate = true;
                }
            }
        }

        // The cache also loads on first use without a forced update, and lastUpdateTime takes the
        // current time so the same task result does not trigger another reload.
        if (!cameraSettingsCache.isLoaded() || forceUpdate) {
            cameraSettingsCache.load(settings.getCameraKbJson());
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @NonNull
    public static String getDescriptionForErrorCode(@NonNull Resolver.ResolveError code) {
        final String result;

        // Resolver codes not listed here fall through to the invalid-response message.
        switch (code) {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Invalid_License_Key:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_invalid_key);
                break;
            case Error_Network:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_network);
                break;
            case Error_Unsupported_Resolver:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_unsupported_resolver);
                break;
            default:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_invalid_response);
        }

        return result;
    }

    @NonNull
    public static String getDescriptionForErrorCode(@NonNull BaseReader.ReaderError code) {
        final String result;

        // Error_Internal and any code not listed here share the internal-error message through the
        // default case.
        switch (code) {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Invalid_License_Key:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_invalid_key);
                break;
            case Error_No_Valid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                break;
            case Error_Invalid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                break;
            case Error_Unsupported_Audio_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                break;
            case Error_Unsupported_Bitmap_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                break;
            case Error_Unsupported_Read_Type:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                break;
            case Error_Allocation_Failed:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                break;
            case Error_Missing_Module:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                break;
            case Error_Invalid_Image_Region:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                break;
            case Error_Not_Initialized:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                break;
            default:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
        }

        return result;
    }

    @NonNull
    public Object getRecommendedCameraParameters(int cameraId, @NonNull Object params) {
        refreshCameraSettings();
        // Camera.Parameters and String values are adjusted by the cache, and any other object is
        // returned unchanged.
        if (params instanceof Camera.Parameters) {
            return cameraSettingsCache.adjustParameters((Camera.Parameters) params);
        } else if (params instanceof String) {
            return cameraSettingsCache.adjustParameterString((String) params);
        }

        return params;
    }

    @NonNull
    public Point getRecommendedResolution(int cameraId) {
        refreshCameraSettings();
        return cameraSettingsCache.getRecommendedResolution();
    }

    @NonNull
    public String getSdkVersion() {
        return "3.0.1";
    }

    @NonNull
    public String getCameraSettingsKBVersion() {
        // The cache is loaded only if it is not loaded yet; unlike refreshCameraSettings, this
        // neither starts the update scheduler nor records lastUpdateTime.
        if (!cameraSettingsCache.isLoaded()) {
            cameraSettingsCache.load(settings.getCameraKbJson());
        }
        return cameraSettingsCache.getVersion();
    }

    @NonNull
    public String getCameraSettingsKBCurrentRuleName() {
        if (!cameraSettingsCache.isLoaded()) {
            cameraSettingsCache.load(settings.getCameraKbJson());
        }
        return cameraSettingsCache.getCurrentRuleName();
    }

    //Internal SDK method - not for public use
    void applyOptions(@NonNull ReaderOptions options) {
        // The settings load before the KB check below, so hasCameraKbJson reflects the options
        // just given.
        settings.load(options);
        // A KB given in the options replaces the loaded one at once.
        if (settings.hasCameraKbJson()) {
            cameraSettingsCache.load(settings.getCameraKbJson());
        }

        // Metrics and debug logging are set from the newly loaded settings on every call, so later
        // options override earlier ones.
        AppMetricsTracker.getInstance().setEnabled(!settings.isMetricsDisabled());

        Scheduler.getInstance().setDebug(settings.isDebugLoggingEnabled());
    }
}
