/*
 * Shows that a session built from any of the tried licence keys is reported invalid, and that an
 * image reader built on such a session fails with the invalid-key message instead of being
 * created.
 */
package com.talbemex.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.image.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void everyLicenseKeyIsRefused() {
        // Every key in the array builds a session whose info reports it invalid, including one
        // shaped as JSON with user, pass and server fields; the key is the assert message, so a
        // failure names it.
        for (String key : new String[]{"", "TEST-KEY-0001", "{\"user\":\"u\",\"pass\":\"p\",\"server\":\"s\",\"result\":0}"}) {
            SdkSession session = SdkSession.Builder().setLicenseKey(key).build();
            assertFalse(key, new SdkSessionInfo(session).isValid());
        }
    }

    @Test
    public void readerBuildStopsAtTheLicenceCheck() {
        // The builder checks the session before building, so an invalid key throws ReaderException
        // with the invalid-key resource text.
        SdkSession session = SdkSession.Builder().setLicenseKey("TEST-KEY-0001").build();
        try {
            ImageReader.Builder().setSdkSession(session)
                    .setSymbologies(BaseReader.All_Image_Readers)
                    .setDetectionStrategy(BaseReader.ImageDetectionType.Quick, true)
                    .build();
            fail("built without a valid licence");
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_invalid_key), e.getMessage());
        }
    }
}
