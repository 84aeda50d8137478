/*
 * Starts a single-thread scheduled executor, then on a separate thread initialises the
 * KbUpdateTask singleton and schedules it to run at once and every 86400 seconds after that.
 */
package com.talbemex.dms.imported.rules;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class KbUpdateScheduler {

    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> future;
    /**
     * Cleared after the first schedule attempt that is not rejected, so later start() calls skip
     * scheduling.
     */
    private boolean firstRun = true;

    public void start() {
        executor = Executors.newScheduledThreadPool(1);

        Thread initThread = new Thread() {
            @Override
            public void run() {
                // init() runs off the caller's thread and before scheduling, so start() returns
                // without waiting for it.
                KbUpdateTask.getInstance().init();
                try {
                    if (firstRun) {
                        // run once a day
                        future = executor.scheduleAtFixedRate(KbUpdateTask.getInstance(),
                                0L,
                                86400L,
                                TimeUnit.SECONDS);

                    }
                    // Skipped when scheduling is rejected, so a later start can schedule again.
                    firstRun = false;
                } catch (RejectedExecutionException e) {
                    //ignore
                }
            }
        };
        initThread.start();
    }


}
