/*
 * Drives ImageReader through Bitmaps, single-buffer NV21 frames and three-plane YUV frames, and
 * checks the QR, EAN-13 and watermark payloads it reports. Images come from the Codes helpers:
 * ZXing-rendered barcodes, or a zero luma plane marked with WATERMARK at row 100, column 40. The
 * tests also cover the new-payload cache and clearCache, detection regions in fractions of the
 * frame, replacing symbologies and options on a live reader, and the builder's error messages.
 * Every reader uses the Quick detection strategy unless a test is checking that the strategy is
 * missing.
 */
package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.testing.Codes;
import com.talbemex.testing.Licensed;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {

    /**
     * Package-visible together with watermarkLuma so that VideoCaptureReaderTest can reuse the
     * same marked image and expected string.
     */
    static final String WATERMARK = "GC41.KE.WOM1.v7.00000002DFDC1C39";
    private static final int W = 240, H = 240;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * A detection strategy must be set or build fails with the missing-detection-type message,
     * which is case 0 of builderErrors.
     */
    private static ImageReader reader(int symbologies, ReaderOptions options) throws Exception {
        return ImageReader.Builder().setSdkSession(Licensed.session("https://localhost"))
                .setSymbologies(symbologies).setReaderOptions(options)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Quick, false).build();
    }

    /**
     * Takes alternating key and value arguments; an odd count would read past the end of the
     * array.
     */
    private static ReaderOptions options(String... keyValues) {
        ReaderOptions options = new ReaderOptions();
        for (int i = 0; i < keyValues.length; i += 2) {
            options.setValue(keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    static byte[] watermarkLuma() {
        byte[] luma = new byte[W * H];
        // Offset 240 * 100 + 40 = 24040, which is row 100, column 40: the top half of the frame
        // and the left half of it.
        Codes.mark(luma, W * 100 + 40, "WM:", WATERMARK);
        return luma;
    }

    /**
     * Fails unless exactly one payload is found, so a stray second detection in a frame also
     * breaks the test.
     */
    private static Payload only(ReaderResult result) {
        List<Payload> payloads = result.getPayloads();
        assertNotNull("no payload", payloads);
        assertEquals(1, payloads.size());
        return payloads.get(0);
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void bitmapsGiveQrBarcodeAndWatermarkPayloads() throws Exception {
        ImageReader reader = reader(BaseReader.All_Image_Readers, options("OptionEntry3", "1"));

        ReaderResult qr = reader.processBitmap(Codes.bitmap(Codes.luminance(BarcodeFormat.QR_CODE, "hello", W, H), W, H));
        Payload payload = only(qr);
        assertEquals(BaseReader.ImageSymbology.Image_QRCode, payload.getSymbology());
        assertEquals("hello", payload.getRepresentation(Payload.BasicRepresentation.QRCode));
        // The metadata for the read payload is expected to include a ReadRegion entry.
        assertNotNull(qr.getMetadata(payload).get(0).getValue("ReadRegion"));

        Payload ean = only(reader.processBitmap(Codes.bitmap(Codes.luminance(BarcodeFormat.EAN_13, "4006381333931", 300, 120), 300, 120)));
        assertEquals(BaseReader.ImageSymbology.Image_1D_EAN13, ean.getSymbology());
        assertEquals("4006381333931", ean.getRepresentation(Payload.BasicRepresentation.EAN_13));

        Payload mark = only(reader.processBitmap(Codes.bitmap(watermarkLuma(), W, H)));
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, mark.getSymbology());
        assertEquals(WATERMARK, mark.getPayloadString());

        try {
            // The three earlier bitmaps were all read, but a bitmap in RGB_565 format throws with
            // the unsupported-bitmap-format message.
            reader.processBitmap(Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565));
            fail("RGB_565 read");
        } catch (ReaderException e) {
            assertEquals(message(R.string.error_dms_reader_image_unsupported_bitmap_format), e.getMessage());
        }
    }

    @Test
    public void cameraFramesInNv21AndThreePlanes() throws Exception {
        ImageReader reader = reader(BaseReader.All_Image_Readers, null);
        byte[] qr = Codes.luminance(BarcodeFormat.QR_CODE, "frame", W, H);

        // A single NV21 buffer: width, height, a row stride equal to the width, the YUV420 format,
        // and false.
        ImageData nv21 = new ImageData(Codes.nv21(qr, W, H), W, H, W, HelperCaptureFormat.YUV420, false);
        ReaderResult first = reader.processImageFrame(nv21);
        assertEquals("frame", only(first).getRepresentation(Payload.BasicRepresentation.QRCode));
        assertEquals(1, first.getNewPayloads().size());
        // The same frame read again reports no new payloads until clearCache empties the reader's
        // record of what it has seen.
        assertNull(reader.processImageFrame(nv21).getNewPayloads());
        reader.clearCache();
        assertEquals(1, reader.processImageFrame(nv21).getNewPayloads().size());

        ByteBuffer y = ByteBuffer.allocateDirect(W * H).put(watermarkLuma());
        ByteBuffer u = ByteBuffer.allocateDirect(W * H / 4), v = ByteBuffer.allocateDirect(W * H / 4);
        // Three planes for YUV420P: the marked luma at full size with row stride W, and zeroed U
        // and V planes of a quarter size each with row stride W / 2, all with pixel stride 1.
        ImagePlane[] planes = {new ImagePlane(y, 1, W), new ImagePlane(u, 1, W / 2), new ImagePlane(v, 1, W / 2)};
        Payload mark = only(reader.processImageFrame(new ImageData(planes, W, H, W, HelperCaptureFormat.YUV420P, false)));
        assertEquals(WATERMARK, mark.getPayloadString());
    }

    @Test
    public void detectionRegion() throws Exception {
        ImageData frame = new ImageData(Codes.nv21(watermarkLuma(), W, H), W, H, W, HelperCaptureFormat.YUV420, false);
        RectF rightHalf = new RectF(0.5f, 0f, 1f, 1f);
        // The region is taken the same way before and after the first frame.
        ImageReader before = reader(BaseReader.All_Image_Readers, null);
        assertEquals(BaseReader.ReaderError.None, before.setImageDetectionRegion(rightHalf));
        ImageReader after = reader(BaseReader.All_Image_Readers, null);
        assertNotNull(after.processImageFrame(frame).getPayloads());
        assertEquals(BaseReader.ReaderError.None, after.setImageDetectionRegion(rightHalf));
        after.clearCache();
        // The after reader read one frame before its region was set, and clearCache resets what it
        // has seen, so both readers must give equal payload lists for the same frame.
        assertEquals(before.processImageFrame(frame).getPayloads(), after.processImageFrame(frame).getPayloads());

        assertEquals(BaseReader.ReaderError.None, before.setImageDetectionRegion(new RectF(0.5f, 0.5f, 1f, 1f)));
        // The bottom-right quarter covers rows 120 to 240 and so misses the mark at row 100; no
        // payload is found.
        assertNull(before.processImageFrame(frame).getPayloads());
        // A 0.05 by 0.05 region is rejected, as is one whose left edge is negative. Both calls
        // return the error instead of throwing.
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, before.setImageDetectionRegion(new RectF(0.5f, 0.5f, 0.55f, 0.55f)));
        assertEquals(BaseReader.ReaderError.Error_Invalid_Image_Region, before.setImageDetectionRegion(new RectF(-0.1f, 0f, 1f, 1f)));
    }

    @Test
    public void newSymbologiesAndOptionsReplaceTheDetectors() throws Exception {
        // With OptionEntry4 set, the reader accepts a symbology mask that leaves out the
        // watermark.
        ImageReader reader = reader(BaseReader.All_Image_Readers, options("OptionEntry4", "1"));
        ImageData watermark = new ImageData(Codes.nv21(watermarkLuma(), W, H), W, H, W, HelperCaptureFormat.YUV420, false);
        ImageData qr = new ImageData(Codes.nv21(Codes.luminance(BarcodeFormat.QR_CODE, "qr", W, H), W, H), W, H, W, HelperCaptureFormat.YUV420, false);

        reader.setSymbologies(BaseReader.ImageSymbology.Image_QRCode.getBitmaskValue());
        // After the mask is cut down to QR only, the watermark frame gives nothing while the QR
        // frame still reads.
        assertNull(reader.processImageFrame(watermark).getPayloads());
        assertEquals("qr", only(reader.processImageFrame(qr)).getRepresentation(Payload.BasicRepresentation.QRCode));

        try {
            // Passing null options drops OptionEntry4 while the mask is still QR only, so the
            // reader throws the message saying the watermark symbology is required.
            reader.setReaderOptions(null);
            fail("Image_Talbemex is required without OptionEntry4");
        } catch (ReaderException e) {
            assertEquals(message(R.string.error_dms_reader_image_talbemex_required), e.getMessage());
        }
    }

    @Test
    public void builderErrors() throws Exception {
        String[] expected = {message(R.string.error_dms_reader_missing_detection_type),
                message(R.string.error_dms_reader_no_valid_symbology), message(R.string.error_dms_reader_invalid_symbology)};
        for (int i = 0; i < expected.length; i++) {
            // Case 0 has a mixed mask and no strategy, and the missing strategy is what gets
            // reported, so that check comes before the symbology checks. Case 1 has an audio-only
            // mask (no valid symbology), and case 2 a mixed mask (invalid symbology).
            ImageReader.Builder builder = ImageReader.Builder().setSdkSession(Licensed.session("https://localhost"))
                    .setSymbologies(i == 1 ? BaseReader.All_Audio_Readers : BaseReader.All_Image_Readers | BaseReader.All_Audio_Readers);
            if (i > 0) {
                builder.setDetectionStrategy(BaseReader.ImageDetectionType.Intensive, true);
            }
            try {
                builder.build();
                fail(expected[i]);
            } catch (ReaderException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
    }
}
