/*
 * Checks the older reader classes directly on W×H buffers, with no session or camera helper in
 * between. TalbemexQRCodeReader is driven with both flag settings, DMSReaderCpm with a marked
 * frame and real camera parameters, and the option classes with small JSON objects.
 */
package com.talbemex.discover.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.talbemex.dms.DMSOptionsBrightness;
import com.talbemex.dms.DMSOptionsColor;
import com.talbemex.dms.imagereader.DMSReaderCpm;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.testing.Codes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older reader API: TalbemexQRCodeReader and DMSReaderCpm. */
@RunWith(RobolectricTestRunner.class)
public class LegacyReadersTest {

    private static final int W = 240, H = 240;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void qrAndBarcodeReader() throws Exception {
        // The QR code is passed as an NV21 frame, while the EAN-13 below is passed as luminance
        // bytes alone.
        byte[] qr = Codes.nv21(Codes.luminance(com.google.zxing.BarcodeFormat.QR_CODE, "legacy", W, H), W, H);
        QRBarResult result = new TalbemexQRCodeReader(true, false).read(qr, W, H);
        assertEquals("legacy", result.getText());
        assertEquals(com.google.zxing.BarcodeFormat.QR_CODE, result.getFormat());
        // With the flags reversed the same QR frame gives null, while an EAN-13 is read.
        assertNull(new TalbemexQRCodeReader(false, true).read(qr, W, H));

        byte[] ean = Codes.luminance(com.google.zxing.BarcodeFormat.EAN_13, "4006381333931", W, H);
        assertEquals("4006381333931", new TalbemexQRCodeReader(false, true).read(ean, W, H).getText());
    }

    @Test
    public void cpmReaderStaysBehindTheLicence() {
        byte[] luma = new byte[W * H];
        // The luminance image carries a CPM mark, yet without a valid licence the synchronous read
        // still returns null.
        Codes.mark(luma, 0, "WM:", "GC41.KE.WOM1.v7.00000002DFDC1C39");
        DMSReaderCpm reader = new DMSReaderCpm();
        assertNull(reader.readImageSynchronous(Codes.nv21(luma, W, H), W, H));

        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        // getBestParameters hands back the same Parameters object, and its preview size is one the
        // camera lists as supported.
        assertSame(parameters, reader.getBestParameters(parameters));
        assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));
    }

    @Test
    public void optionsReadTheirJson() throws Exception {
        DMSOptionsBrightness brightness = new DMSOptionsBrightness();
        // Each JSON key maps to its getter: sensorName and darknessThreshold here, and
        // legacyFormat given as 1 reads as true below.
        brightness.initWithJSONDictionary(new JSONObject("{\"sensorName\":\"als\",\"darknessThreshold\":12.5}"));
        assertEquals("als", brightness.getSensorName());
        assertEquals(12.5, brightness.getDarknessThreshold(), 0.0);

        DMSOptionsColor color = new DMSOptionsColor();
        color.initWithJSONDictionary(new JSONObject("{\"legacyFormat\":1}"));
        assertTrue(color.isLegacyFormat());
    }
}
