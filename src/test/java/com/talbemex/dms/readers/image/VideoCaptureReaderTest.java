/*
 * Checks that VideoCaptureReader delivers its results to the listener only on the main looper, and
 * that frames are attached to results only when EnableImageFrameStorage is on. Frames are fed
 * synchronously, but the listener runs when the paused Robolectric main looper is idled. The
 * results list is therefore indexed across every call in a test. The tests also follow stored
 * frames through ImageFrameStorage: planar input comes out as NV21, sizes change from frame to
 * frame, and pooled byte buffers are reused.
 */
package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ImageFrameStorage;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.testing.Codes;
import com.talbemex.testing.Licensed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {

    private static final int W = 240, H = 240;
    /**
     * Written only by the listener, which asserts that it runs on the main looper, and read by the
     * test on that same thread.
     */
    private final List<ReaderResult> results = new ArrayList<>();

    private final ResultListener listener = new ResultListener() {
        @Override
        public void onReaderResult(ReaderResult result, BaseReader.ResultType type) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        }

        @Override
        public void onError(BaseReader.ReaderError error, BaseReader.ResultType type) {
        }
    };

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    private VideoCaptureReader reader(String frameStorage) throws Exception {
        ReaderOptions options = new ReaderOptions();
        // The storage flag is passed as the string given by each test: "1" keeps frames and "0"
        // does not.
        options.setValue("OptionEntry2", "1"); // metrics off: no server here
        options.setValue(ReaderOptions.EnableImageFrameStorage, frameStorage);
        return VideoCaptureReader.Builder().setSdkSession(Licensed.session("https://localhost"))
                .setSymbologies(BaseReader.All_Image_Readers).setReaderOptions(options)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Quick, false)
                .setResultListener(listener).build();
    }

    /** A three-plane frame of w x h carrying the luma, with chroma U = 0x10 and V = 0x20. */
    private static ImageData planarFrame(byte[] luma, int w, int h) {
        ByteBuffer y = ByteBuffer.allocateDirect(w * h).put(luma);
        ByteBuffer u = ByteBuffer.allocateDirect(w * h / 4), v = ByteBuffer.allocateDirect(w * h / 4);
        // Absolute puts fill U and V without moving their positions; only the Y buffer's position
        // is left at its end by the bulk put.
        for (int i = 0; i < w * h / 4; i++) {
            u.put(i, (byte) 0x10);
            v.put(i, (byte) 0x20);
        }
        ImagePlane[] planes = {new ImagePlane(y, 1, w), new ImagePlane(u, 1, w / 2), new ImagePlane(v, 1, w / 2)};
        return new ImageData(planes, w, h, w, HelperCaptureFormat.YUV420P, false);
    }

    @Test
    public void resultsReachTheListenerOnTheMainLooperWithTheFrame() throws Exception {
        VideoCaptureReader reader = reader("1");
        byte[] luma = ImageReaderTest.watermarkLuma();
        reader.processImageFrame(planarFrame(luma, W, H));
        reader.processImageFrame(planarFrame(new byte[W * H], W, H));
        // processImageFrame returns before the listener runs; results appear only when the main
        // looper is idled.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.size());
        assertEquals(ImageReaderTest.WATERMARK, results.get(0).getPayloads().get(0).getPayloadString());
        assertNull(results.get(1).getPayloads());
        // The blank frame has no payloads, and its result carries no frame either.
        assertNull(results.get(1).getImageFrame());

        // The frame is kept in NV21: the luminance, then V and U interleaved.
        ImageFrame frame = results.get(0).getImageFrame();
        ImageFrameStorage storage = new ImageFrameStorage();
        assertTrue(storage.storeFrame("mark", frame));
        ByteBuffer nv21 = storage.getFrame("mark").getImageBuffer()[0].mPlane;
        // Reads the luma plane plus one more pair of bytes. NV21 puts V before U, so the first
        // chroma bytes must be 0x20 and then 0x10.
        byte[] stored = new byte[W * H + 2];
        nv21.rewind();
        nv21.get(stored);
        assertTrue(Arrays.equals(luma, Arrays.copyOf(stored, W * H)));
        assertEquals(0x20, stored[W * H]);
        assertEquals(0x10, stored[W * H + 1]);
        // removeFrame returns the stored frame and leaves nothing under the name.
        assertNotNull(storage.removeFrame("mark"));
        assertNull(storage.getFrame("mark"));

        // A smaller frame, as after a new preview size, comes out with its own size.
        byte[] small = new byte[120 * 80];
        // Offset 120 * 40 + 10 places the mark at row 40, column 10 of the 120x80 frame.
        Codes.mark(small, 120 * 40 + 10, "WM:", ImageReaderTest.WATERMARK);
        reader.processImageFrame(planarFrame(small, 120, 80));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Point(120, 80), results.get(2).getImageFrame().getImageDimensions());
        assertTrue(storage.storeFrame("last", frame));
        assertFalse(storage.storeFrame("last", results.get(2).getImageFrame())); // not over another size

        // The same for NV21 byte[] frames, which are copied into a reused, larger pooled buffer
        // that still takes a larger frame afterwards.
        for (int[] size : new int[][]{{640, 480}, {320, 240}, {640, 480}}) {
            byte[] bytes = new byte[size[0] * size[1] * 3 / 2];
            Codes.mark(bytes, size[0] * 100 + 10, "WM:", ImageReaderTest.WATERMARK);
            reader.processImageFrame(new ImageData(bytes, size[0], size[1], size[0], HelperCaptureFormat.YUV420, false));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImageReaderTest.WATERMARK, results.get(4).getPayloads().get(0).getPayloadString());
        // Result 4 is the smaller frame, sent after a larger one, and result 5 is the larger size
        // again. Each keeps its own dimensions.
        assertEquals(new Point(320, 240), results.get(4).getImageFrame().getImageDimensions());
        assertEquals(new Point(640, 480), results.get(5).getImageFrame().getImageDimensions());
    }

    @Test
    public void framesAreNotKeptWhenStorageIsOff() throws Exception {
        // With storage off, the watermark is still read but no frame is attached to the result.
        reader("0").processImageFrame(planarFrame(ImageReaderTest.watermarkLuma(), W, H));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(results.get(0).getPayloads());
        assertNull(results.get(0).getImageFrame());
    }
}
