/*
 * Sends usage events to a metrics server at most once per license session and keeps a record on
 * disk of which events were sent. start builds a sender from the session's license fields and
 * hashes them into a session key. It then reloads the app and SDK versions and the saved map, and
 * tries an appstart event. Each event must pass shouldSend, which refuses it while disabled, when
 * both appstart versions match the cached ones, or when the category is already recorded or in
 * flight. On an HTTP 200 reply, the sender's callback calls markSent, which records the event
 * under the session key and rewrites the whole file.
 */
package com.talbemex.dms.imported.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.metrics.DeviceInfo;
import com.talbemex.dms.internal.metrics.ResolverExecutor;
import com.talbemex.dms.internal.metrics.ServerClient;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class AppMetricsTracker {
    private static AppMetricsTracker instance;
    private ResolverExecutor metricsSender;
    private DeviceInfo deviceInfo;
    String dmsVersion = "";
    private String appVersion = "";
    private String sessionHash;
    /**
     * Only non-appstart categories are added here, and only by shouldSend; the callback removes
     * them on any result, so a failed send can be retried later.
     */
    private final Set<String> pendingEvents = new HashSet<>(); // events currently being sent
    /**
     * Filled only from the saved file in loadCachedVersions and reset in reloadSession; markSent
     * stores versions in the map but not here, so these change only on reload.
     */
    static String cachedDmsVersion = "";
    static String cachedAppVersion = "";
    /**
     * Outer key is the session hash; the inner map holds category to "done", plus the two version
     * keys written for appstart.
     */
    HashMap<String, HashMap<String, String>> metricsByHash = new HashMap<String, HashMap<String, String>>();
    private boolean enabled = true;
    /**
     * Static, so every instance shares it; it guards the map and the check-and-mark step in
     * shouldSend.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private ResolverExecutor.MetricCallback sendListener = new ResolverExecutor.MetricCallback() {
        @Override
        public void onResult(@NonNull String event, int httpResponseCode) {
            // Any code other than 200 leaves the event unrecorded, so the next matching event is
            // submitted again.
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                markSent(event);
            }
            pendingEvents.remove(event);
        }

        @Override
        public void onFailure(@NonNull String event, @NonNull Exception e) {
            pendingEvents.remove(event);
        }
    };

    @NonNull
    public static AppMetricsTracker getInstance() {
        // Created lazily on first call; the constructor needs the app context from
        // SdkInitProvider.
        if (instance == null) {
            instance = new AppMetricsTracker();
        }
        return instance;
    }

    AppMetricsTracker() {
        deviceInfo = new DeviceInfo(SdkInitProvider.getAppContext());
    }

    private void sendIfAllowed(String category) {
        if (shouldSend(category)) {
            // metricsSender is set only in start, so start must run before any event passes this
            // check.
            metricsSender.submitMetric(category, this.sendListener);
        }
    }

    private boolean isAppStart(String category) {
        return category.contentEquals("appstart");
    }

    private void loadCachedVersions() {
        // attempt to read the cached appstart versions for the current session
        String directory = getMetricsDirectory();
        String fileName = "AppMetrics";
        String filePath = directory + "/" + fileName;

        // Both helpers return inverted results, so this is true when the file exists or when the
        // Metrics directory exists or could be created.
        boolean isFileReady = !isFileMissing(directory, fileName) || !tryCreateDirectory(directory);

        if (isFileReady) {
            loadMetrics(filePath);
            // Relies on sessionHash having been set by start before reloadSession.
            Map<String, String> appStarts = metricsByHash.get(sessionHash);
            if (appStarts != null) {
                cachedAppVersion = emptyIfNull(appStarts.get("AppMetricsAppVersion"));
                cachedDmsVersion = emptyIfNull(appStarts.get("AppMetricsDmsVersion"));
            }
        }
    }

    private String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private void markSent(String category) {
        lock.lock();
        try {
            HashMap<String, String> appStarts = metricsByHash.get(sessionHash);
            if (appStarts == null) {
                appStarts = new HashMap<String, String>();
            }

            if (isAppStart(category)) {
                // Appstart records the current versions instead of "done", so a later shouldSend
                // compares against them.
                appStarts.put("AppMetricsAppVersion", appVersion);
                appStarts.put("AppMetricsDmsVersion", dmsVersion);

            } else {
                appStarts.put(category, "done");
            }
            metricsByHash.put(sessionHash, appStarts);

        } finally {
            lock.unlock();
        }
        // The save runs after the lock is released and writes the entire map, not just this entry.
        saveMetrics();
    }

    private boolean isFileMissing(String filePath, String fileName) {
        if (filePath == null) {
            filePath = "";
        }

        boolean result = false;
        if (fileName != null && !fileName.isEmpty()) {
            try {
                File file = new File(filePath, fileName);
                result = file.exists();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true when the file is absent, when fileName is null or empty, or when the
        // existence check throws.
        return !result;
    }

    private boolean tryCreateDirectory(String directoryPath) {
        if (directoryPath == null) {
            directoryPath = "";
        }

        boolean directoryExists = false;
        try {
            File directory = new File(directoryPath);
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            directoryExists = directory.isDirectory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True means the directory is still missing after mkdirs.
        return !directoryExists;
    }

    private String getMetricsDirectory() {
        String storageDir = "";
        try {
            // On failure this stays empty, so callers build the path "/AppMetrics".
            storageDir = SdkInitProvider.getAppContext().getDir("Metrics", Context.MODE_PRIVATE).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageDir;
    }

    private String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking makes a negative byte positive: -1 becomes 255, giving "ff", and 10
                // gives "a", padded to "0a".
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2) s = "0" + s;
                hex.append(s);
            }
            return hex.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the unhashed "id,key,type" text becomes the session key.
            return message;
        }
    }

    /**
     * Starts metrics for the given session
     */
    public void start(@NonNull SdkSession session) {
        SdkSessionInfo sessionInfo = new SdkSessionInfo(session);
        ServerClient serverClient = new ServerClient(sessionInfo.getLicenseId(), sessionInfo.getLicenseKey(), sessionInfo.getLicenseType());
        this.setSender(new ResolverExecutor(1, serverClient, deviceInfo));
        // The same license id, key and type always give the same 32-character key, so saved
        // records survive restarts.
        sessionHash = md5Hex(String.format("%s,%s,%s", sessionInfo.getLicenseId(), sessionInfo.getLicenseKey(), sessionInfo.getLicenseType()));

        // Must run before sendAppStart so shouldSend compares against this session's cached
        // versions.
        reloadSession();

        sendAppStart();
    }

    void setSender(@NonNull ResolverExecutor sender) {
        metricsSender = sender;
    }

    void reloadSession() {
        deviceInfo.loadAppInfo();
        dmsVersion = deviceInfo.getSdkVersion();
        appVersion = deviceInfo.getAppVersion();

        // Cleared so versions from an earlier session do not count when this session has no saved
        // entry.
        cachedDmsVersion = "";
        cachedAppVersion = "";
        loadCachedVersions();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void recordPayload(@NonNull Payload payload) {
        BaseReader.Symbology symbology = payload.getSymbology();
        if (symbology == BaseReader.AudioSymbology.Audio_Talbemex) {
            sendIfAllowed("wmaudio");
        } else if (symbology == BaseReader.ImageSymbology.Image_Talbemex) {
            sendIfAllowed("wmimage");
        } else {
            sendIfAllowed("barcode");
        }
    }

    void sendAppStart() {
        sendIfAllowed("appstart");
    }

    void saveMetrics() {
        String metricsFile = getMetricsDirectory() + "/" + "AppMetrics";

        try (FileOutputStream fos = new FileOutputStream(metricsFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(metricsByHash);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void loadMetrics(String metricsFile) {
        HashMap<String, HashMap<String, String>> metricsHash = null;

        try (FileInputStream fis = new FileInputStream(metricsFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // On any failure, including a missing file or a bad cast, the existing in-memory map
            // is kept.
            metricsHash = (HashMap) ois.readObject();

        } catch (Exception e) {
        }

        if (metricsHash != null)
            metricsByHash = metricsHash;
    }

    private boolean shouldSend(String category) {
        if (!enabled) {
            return false;
        }

        lock.lock();
        try {
            boolean result;
            if (isAppStart(category)) {
                // Appstart is sent when no versions are cached or either one differs; for example,
                // a cached app version "1.0" against a current "1.1" sends it again.
                if (cachedDmsVersion.isEmpty() || cachedAppVersion == null || cachedAppVersion.isEmpty() || !dmsVersion.contentEquals(cachedDmsVersion)  || !appVersion.contentEquals(cachedAppVersion)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                Map<String, String> appStarts = metricsByHash.get(sessionHash);
                // A category is refused if it is already recorded for this session or still
                // pending, so two quick "barcode" events submit only once.
                result = !((appStarts != null && appStarts.containsKey(category)) || pendingEvents.contains(category));

                if (result) {
                    // mark as in flight so the event is not submitted twice
                    pendingEvents.add(category);
                }
            }

            return result;

        } finally {
            lock.unlock();
        }
    }
}
