/*
 * A singleton Runnable that copies the bundled KB resource into the app's private folder when no
 * file is there, and records when it last ran. run may be called from any thread, and two volatile
 * fields publish its outcome to other threads. An existing file is never replaced, so an installed
 * KB stays as it is.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Keeps the camera settings KB file up to date: it installs the KB that ships with the library
 * (the data file CameraSettingsKB_Android.json beside this class) when no KB is installed yet.
 * CameraSettingsCache reads that file, and the detector view watches it.
 */
public class KbUpdateTask implements Runnable {

    private static final String TAG = "KbUpdateTask";
    /**
     * Created eagerly with the class, so getInstance needs no locking and always returns the same
     * object.
     */
    private static final KbUpdateTask instance = new KbUpdateTask();

    private volatile boolean complete = false;
    private volatile long lastUpdateTime = 0L;

    private KbUpdateTask() {}

    @NonNull
    public static KbUpdateTask getInstance() {
        return instance;
    }

    /**
     * Creates the KB folder.
     */
    public void init() {
        CameraSettingsCache.getInstalledKbFile();
    }

    @Override
    public void run() {
        File file = CameraSettingsCache.getInstalledKbFile();
        // Without an application context there is nowhere to write, so complete stays false.
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            // try-with-resources closes the resource stream. A failed copy returns before complete
            // and the time are set, so a later run tries again.
            try (InputStream in = KbUpdateTask.class.getResourceAsStream(CameraSettingsCache.KB_FILE)) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                Log.e(TAG, "Unable to install the camera settings KB", e);
                return;
            }
        }
        // The time is written before complete, so a thread that reads complete as true also sees
        // the new time.
        lastUpdateTime = System.currentTimeMillis();
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Epoch milliseconds of the last completed run, 0 before the first.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
