/*
 * Stand-in for the decoding part of the native libImageBarcode and libzxing: the real decoding is
 * done by ZXing (com.google.zxing:core), called from stubs/native/ImageBarcode.c and zxing.c.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.discover.qrcode.QRBarResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class Zxing {

    /** Image types of ReaderBarcode.nativeReadImage. */
    private static final int TYPE_ARGB8888 = 4;

    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE, BarcodeFormat.ITF};
    private static final int[] BITS = {0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x10000,
            0x80000 | 0x100000};

    private Zxing() {}

    private static Result decode(LuminanceSource source, List<BarcodeFormat> formats) throws ReaderException {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    }

    /**
     * Reads the crop (offsetX, offsetY, cropWidth, cropHeight) of a luminance plane (image types 1
     * and 5: the first rowBytes * height bytes) or of 4-byte pixels (type 4), and answers with the
     * JSON ReaderBarcode parses, or null when no barcode of the mask is found. Every
     * invertedInterval-th frame is read inverted (0: never).
     */
    public static String readImage(ByteBuffer image, int width, int height, int rowBytes, int offsetX, int offsetY,
                                   int cropWidth, int cropHeight, int imageType, int mask, int invertedInterval,
                                   int frame) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((mask & BITS[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        byte[] luma;
        int stride;
        if (imageType == TYPE_ARGB8888) {
            luma = new byte[width * height];
            stride = width;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Bytes 1 and 2 are colour channels in both RGBA and ARGB byte order.
                    int p = y * rowBytes + x * 4;
                    luma[y * width + x] = (byte) (((image.get(p + 1) & 0xff) + (image.get(p + 2) & 0xff)) / 2);
                }
            }
        } else {
            luma = new byte[rowBytes * height];
            stride = rowBytes;
            ByteBuffer src = image.duplicate();
            src.clear();
            src.get(luma);
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(luma, stride, height, offsetX, offsetY,
                cropWidth, cropHeight, false);
        if (invertedInterval > 0 && frame % invertedInterval == 0) {
            source = new InvertedLuminanceSource(source);
        }
        try {
            Result result = decode(source, formats);
            return toJson(result, frame);
        } catch (ReaderException e) {
            return null;
        }
    }

    private static String toJson(Result result, int frame) {
        BarcodeFormat format = result.getBarcodeFormat();
        String text = result.getText();
        int type = BITS[Arrays.asList(FORMATS).indexOf(format)];
        if (format == BarcodeFormat.ITF) {
            type = (text.length() == 14) ? 0x80000 : 0x100000;
        } else if (format == BarcodeFormat.RSS_14) {
            text = "01" + text;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint p : result.getResultPoints()) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        int l = (int) left, t = (int) top, r = (int) right, b = (int) bottom;
        return "{\"locations\":[{\"points\":[[" + l + "," + t + "],[" + r + "," + t + "],[" + l + "," + b + "],["
                + r + "," + b + "]]}],\"barcodes\":[{\"code\":\"" + hex + "\",\"decoder\":\"zxing\",\"type\":" + type
                + "}],\"perfdata\":[],\"frame\":" + frame + "}";
    }

    /**
     * TalbemexQRCodeReader.nativeQRRead: the QR code or barcode in the luminance of a frame (its
     * first width * height bytes), or null.
     */
    public static QRBarResult qrRead(byte[] frame, int width, int height, boolean readQR, boolean readBar) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : FORMATS) {
            if (format == BarcodeFormat.QR_CODE ? readQR : readBar) {
                formats.add(format);
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        try {
            Result result = decode(new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false), formats);
            return new QRBarResult(result.getText(), result.getBarcodeFormat());
        } catch (ReaderException e) {
            return null;
        }
    }
}
