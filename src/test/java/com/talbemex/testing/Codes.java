package com.talbemex.testing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;

/**
 * Test images: codes drawn by ZXing's writers, and the watermark stand-in's marker.
 */
public final class Codes {

    private Codes() {}

    /** The code as luminance: 255 white, 0 black, with a white margin. */
    public static byte[] luminance(BarcodeFormat format, String text, int width, int height) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, width, height);
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        return luma;
    }

    /** An NV21 frame: the luminance followed by neutral chroma. */
    public static byte[] nv21(byte[] luma, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        System.arraycopy(luma, 0, frame, 0, luma.length);
        java.util.Arrays.fill(frame, luma.length, frame.length, (byte) 128);
        return frame;
    }

    /** Writes the watermark stand-in's marker for path at offset. */
    public static void mark(byte[] image, int offset, String marker, String path) {
        byte[] text = (marker + path + "\0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, offset, text.length);
    }

    /** An opaque ARGB_8888 bitmap of the luminance. */
    public static Bitmap bitmap(byte[] luma, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int l = luma[i] & 0xff;
            pixels[i] = 0xff000000 | (l << 16) | (l << 8) | l;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
