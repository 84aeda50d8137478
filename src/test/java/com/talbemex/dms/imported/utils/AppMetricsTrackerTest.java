/*
 * Checks that AppMetricsTracker posts one appstart and one metric per payload kind to the
 * licence's server, however often each kind is recorded or start is repeated. It also checks that
 * nothing is posted while the tracker is disabled. Two ResolverServer instances keep the enabled
 * and disabled phases apart, and requests are compared sorted because their order is not fixed.
 */
package com.talbemex.dms.imported.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.testing.Licensed;
import com.talbemex.testing.MainLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ResolverServer;

@RunWith(RobolectricTestRunner.class)
public class AppMetricsTrackerTest {

    /**
     * Copies before sorting so the server's own request list is left untouched.
     */
    private static List<String> sorted(List<String> requests) {
        List<String> list = new ArrayList<>(requests);
        Collections.sort(list);
        return list;
    }

    @Test
    public void eachKindIsPostedOncePerLicenceWhileEnabled() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // The tracker is a shared instance, so the finally block re-enables it for later tests.
        AppMetricsTracker tracker = AppMetricsTracker.getInstance();
        try (ResolverServer server = new ResolverServer(Licensed.USER, Licensed.SECRET, "src/test/resources/payoffs.json");
             ResolverServer other = new ResolverServer(Licensed.USER, Licensed.SECRET, "src/test/resources/payoffs.json")) {
            tracker.setEnabled(true);
            SdkSession session = Licensed.session(server.url());
            tracker.start(session);
            // Each kind twice before the licence's first record is stored, then again after it is.
            for (int i = 0; i < 4; i++) {
                tracker.recordPayload(new Payload("GC41.KE.WOM1.v7.00000002DFDC1C39"));
                tracker.recordPayload(new Payload("AUDIO.AFRE.WM1.v1.0123ABCD"));
                tracker.recordPayload(new Payload("Barcode.UPCA.BC.v1.012345678905"));
                if (i == 0) continue;
                // Four requests means one appstart and one per kind: four rounds of three payloads
                // are 12 records but still only 4 posts.
                assertTrue(MainLooper.await(() -> server.requests().size() == 4));
                Thread.sleep(300);
            }
            // A second start with the same session adds no appstart, so the sorted list still has
            // each name once.
            tracker.start(session);
            Thread.sleep(300);
            assertEquals(List.of("metric/appstart", "metric/barcode", "metric/wmaudio", "metric/wmimage"),
                    sorted(server.requests()));

            // While disabled, neither start nor recordPayload posts anything; a second server is
            // used so the earlier requests do not count.
            tracker.setEnabled(false);
            tracker.start(Licensed.session(other.url()));
            tracker.recordPayload(new Payload("Barcode.UPCA.BC.v1.012345678905"));
            Thread.sleep(300);
            assertTrue(other.requests().isEmpty());
        } finally {
            tracker.setEnabled(true);
        }
    }
}
