/*
 * Runs the activity through its whole lifecycle under Robolectric and prints what it listed.
 */
package com.example.scanner;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example on this host: Robolectric plays Android (it starts the SDK's provider and the
 * activity), and the SDK's answers are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    @Test
    public void run() {
        // The provider must exist first so the SDK has its application context before onCreate
        // builds the detector.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class).setup();
        System.out.print("Scanner example, the SDK answered:\n" + scanner.get().getAnswers());
        // Destroying the activity runs onDestroy, which stops and uninitializes the detector.
        scanner.pause().stop().destroy();
    }
}
