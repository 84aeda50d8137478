/*
 * Reads coded image content from camera frames through a native library. The constructor turns
 * reader options into fields, loads the ImageWatermark library and calls start, which packs those
 * fields into a text option block and keeps the handle that nativeInitialize returns. Each frame
 * reaches decodeFrame, which drops it unless formatChanged lets it through, then hands the pixels
 * to one of three native read calls chosen by format. publishResults turns each native result into
 * a payload plus a metadata snapshot that includes four rotated corners of the read area. stop
 * releases the handle, and setRegion and decodeFrame both forward the read region in camera
 * coordinates.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Rational;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.readers.AbstractNativeReader;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;
import com.talbemex.dms.internal.readers.RectRotation;
import com.talbemex.dms.internal.stats.Event;
import com.talbemex.dms.internal.stats.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReaderTalbemex
        extends AbstractNativeReader {

    /**
     * Unit square corners in the order top-left, top-right, bottom-right, bottom-left, with y
     * growing downward; buildReadRegion scales and rotates them, so this order is the order of the
     * published ReadRegion points.
     */
    private static final List<Point> CORNERS = Arrays.asList(new Point(-1, -1), new Point(1, -1),
            new Point(1, 1), new Point(-1, 1));
    private static final BaseReader.ImageSymbology[] SYMBOLOGIES = new BaseReader.ImageSymbology[] { BaseReader.ImageSymbology.Image_Talbemex };
    /**
     * Starts true and becomes false only through option OptionEntry12 or sparkles mode.
     */
    private boolean enableDistanceRead;
    private final boolean sparkles;
    private final int readScale;
    private final int rawReadSize;
    private final int sparklesScale;
    private final int sparklesOverlap;
    private boolean sparklesDualScale;
    private final boolean randomBlocks;
    /**
     * Size of the last decoded frame; publishResults uses it to drop read regions that fall wholly
     * outside the frame.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Reusable buffers for sensor raw colour data, allocated on the first raw frame and
     * overwritten on every later one, so the native call always sees the current frame's values.
     */
    private float[] colorTransformValues = null;
    private float[] colorGains = null;
    private Rational[] colorTransformRationals = null;
    private final byte[] keyBytes;
    private final String keyUser;
    private final String keyPass;
    private ReadLevel level = ReadLevel.Medium;
    /**
     * Set on the first SENSOR_RAW frame and never cleared here, so from then on only raw frames
     * are decoded.
     */
    private boolean sensorRawMode = false;
    /**
     * Compared with each incoming format in formatChanged; starts as YUV420, so a first YUV420
     * frame counts as unchanged.
     */
    private HelperCaptureFormat lastFormat = HelperCaptureFormat.YUV420;

    public ReaderTalbemex(int symbologyMask, @Nullable ReaderOptions options, boolean isDebug)
            throws UnsatisfiedLinkError, SecurityException, ReaderException {
        super("ImageTalbemex", Scheduler.SourceType.Talbemex,
                symbologyMask, options,
                Scheduler.Priority.Medium, SYMBOLOGIES,
                isDebug);

        this.enableDistanceRead = true;

        computeSymbologyMask();

        // A missing level keeps the Medium default, but any text other than the three known values
        // makes construction fail.
        String level = options != null ? options.getValue("OptionEntry8") : null;

        if (level != null) {
            switch (level) {
                case "OptionValue1":
                    this.level = ReadLevel.Off;
                    break;
                case "OptionValue2":
                    this.level = ReadLevel.Medium;
                    break;
                case "OptionValue3":
                    this.level = ReadLevel.High;
                    break;
                default:
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
            }
        }

        // Key material and the user and pass values are only read from the extended options type;
        // otherwise all three stay null.
        if (options instanceof ReaderOptionsExtended) {
            this.keyBytes = ((ReaderOptionsExtended)options).getValueBytes("OptionEntryKB");
            this.keyUser = options.getValue("OptionEntryUN");
            this.keyPass = options.getValue("OptionEntryPS");
        } else {
            this.keyBytes = null;
            this.keyUser = null;
            this.keyPass = null;
        }

        // The option is consulted only when present, so leaving it out keeps distance reading on.
        if (ReaderOptions.isOptionPresent(options, "OptionEntry12")) {
            this.enableDistanceRead = ReaderOptions.isOptionSet(options, "OptionEntry12", "1");
        }

        this.sparkles = ReaderOptions.isOptionSet(options, "OptionEntry11", "1");
        this.readScale = ReaderOptions.getIntegerValue(options, "OptionEntry14", 0);
        this.rawReadSize = ReaderOptions.getIntegerValue(options, "OptionEntry15", 128);
        this.sparklesScale = ReaderOptions.getIntegerValue(options, "OptionEntry16", 2);
        this.sparklesOverlap = ReaderOptions.getIntegerValue(options, "OptionEntry17", 2);
        this.sparklesDualScale = ReaderOptions.isOptionSet(options, "OptionEntry18", "1");
        // Random blocks are on unless the option is set to "0", so a missing option means on.
        this.randomBlocks = !ReaderOptions.isOptionSet(options, "OptionEntry19", "0");

        // Sparkles overrides the level and distance options, whatever they were set to above.
        if (this.sparkles) {
            // Turn off all other scaling for sparkles
            this.level = ReadLevel.Off;
            this.enableDistanceRead = false;
        } else {
            // Dual-scale only applies in sparkles mode
            this.sparklesDualScale = false;
        }

        // The library must be loaded before start, because start calls nativeInitialize.
        System.loadLibrary("ImageWatermark");
        start(16L);
    }

    /**
     * True when any entry of SYMBOLOGIES falls within the mask; with its single entry this checks
     * only Image_Talbemex.
     */
    public static boolean supportsMask(int symbologyMask) {
        for (BaseReader.ImageSymbology symbology : SYMBOLOGIES) {
            if (symbology.withinMask(symbologyMask)) {
                return true;
            }
        }
        return false;
    }

    private native long nativeInitialize(int symbologyMask, int readLevel, String options, byte[] key);

    private native void nativeUninitialize(long instance);

    private native boolean nativeSetImageRegion(long instance, float x1, float y1, float x2, float y2);

    private native NativeTalbemexResult[] nativeReadImage(long instance, int format, ByteBuffer imageBuffer,
                                              int imageWidth, int imageHeight, int stride, int frameCount);

    private native NativeTalbemexResult[] nativeReadImagePlanar(long instance, int format, ByteBuffer imageBuffer0,
                                                 ByteBuffer imageBuffer1, ByteBuffer imageBuffer2,
                                                 int imageWidth, int imageHeight,
                                                 int stride0, int pixelStride0,
                                                 int stride1, int pixelStride1,
                                                 int stride2, int pixelStride2,
                                                 int frameCount);

    private native NativeTalbemexResult[] nativeReadImageRaw(long instance, ByteBuffer imageBuffer,
                                              int imageWidth, int imageHeight, int frameCount,
                                              float[] colorTransform, float[] colorGains);

    /**
     * Any exception from the base start or native setup is logged rather than thrown; failure is
     * judged only by whether nativeHandle is still 0 afterward, which becomes a ReaderException.
     */
    @Override
    public void start(long startDelayMs)
            throws ReaderException {
        try {
            super.start(startDelayMs);

            boolean enableDistanceRead = this.enableDistanceRead;
            if (sparkles) {
                enableDistanceRead = false;
            }

            File imageDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String imageDirPath = imageDir.getAbsolutePath();
            // Builds one name="value" line per setting, each ending in CRLF. With String.format a
            // null keyUser or keyPass is written as the text null, and the level and key bytes
            // travel as separate arguments rather than in this text.
            String options =
                    String.format(Locale.US,
                            "enableDistanceRead=\"%s\"\r\n" +
                                    "sparkles=\"%s\"\r\n" +
                                    "readScale=\"%s\"\r\n" +
                                    "keyUser=\"%s\"\r\n" +
                                    "keyPass=\"%s\"\r\n" +
                                    "rawReadSize=\"%d\"\r\n" +
                                    "randomBlockCount=\"%d\"\r\n" +
                                    "sparklesScale=\"%d\"\r\n" +
                                    "sparklesOverlap=\"%d\"\r\n" +
                                    "outputPath=\"%s\"\r\n" +
                                    "sparklesDualScale=\"%s\"\r\n",
                            Boolean.toString(enableDistanceRead),
                            Boolean.toString(sparkles),
                            Integer.toString(readScale),
                            keyUser,
                            keyPass,
                            rawReadSize,
                            (randomBlocks ? 1 : 0),
                            sparklesScale,
                            sparklesOverlap,
                            imageDirPath,
                            Boolean.toString(sparklesDualScale));

            // The level goes over as its ordinal: Off 0, Medium 1, High 2.
            this.nativeHandle =
                    nativeInitialize(this.symbologyMask, this.level.ordinal(), options, keyBytes);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ex.toString();
            }
            Log.e("ReaderTalbemex", msg);
        }
        if (this.nativeHandle != 0L) {
            return;
        }
        throw new ReaderException(R.string.error_dms_reader_internal);
    }

    @Override
    public void stop() {
        super.stop();

        // The handle is zeroed after release so the instance no longer holds the freed native
        // reader.
        nativeUninitialize(this.nativeHandle);
        this.nativeHandle = 0L;
    }

    /**
     * Sets the region on the base class and passes it on to the native reader.
     */
    @Override
    public void setRegion(@NonNull RectF region) {
        // Set the base the region in case it hasn't been set yet
        super.setRegion(region);

        // The native reader takes the region in camera coordinates, as decodeFrame sends it.
        RectF rotatedRegion = RectRotation.rotateRectToCamera(region);
        // The rectangle is sent as left, top, right, bottom, which nativeSetImageRegion takes as
        // x1, y1, x2, y2.
        nativeSetImageRegion(this.nativeHandle, rotatedRegion.left, rotatedRegion.top, rotatedRegion.right, rotatedRegion.bottom);
    }

    @Override
    protected void decodeFrame(@NonNull ReaderResultAggregator results, @NonNull final ImageData imageData, int frameId, boolean forceSingleRead) {
        // Until the base class reports a known orientation, each frame re-reads it and re-sends
        // the region, so the native rectangle follows the current rotation.
        if (!orientationSet) {
            // Reset orientation in case it changed
            readCameraOrientation();

            // Update the read rect
            RectF rotatedRegion = RectRotation.rotateRectToCamera(region);
            this.nativeSetImageRegion(this.nativeHandle, rotatedRegion.left, rotatedRegion.top, rotatedRegion.right, rotatedRegion.bottom);
        }

        try {
            NativeTalbemexResult[] readerResult = null;

            // Symbologies are added and the dictionary cleared even for frames skipped by the next
            // check.
            results.addSymbologies(symbologyMask);
            dataDictionary.clear();
            // A forced single read bypasses the format and focus gate; otherwise a false from
            // formatChanged ends the frame before any timing event starts.
            if (!formatChanged(imageData) && !forceSingleRead) { return; }
            Event decodeEvent = decoderHandle.startEvent(Event.EventState.Reading, frameTimestamp);
            imageWidth = imageData.mWidth;
            imageHeight = imageData.mHeight;

            if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
                // Set a flag that says that we've used the sensor format for this reader
                sensorRawMode = true;

                float[] transform = null;
                float[] gains = null;

                // Below Lollipop both transform and gains stay null and the raw read goes ahead
                // without colour correction.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (imageData.mCaptureMeta != null) {

                        // Capture metadata takes priority; the values stored on ImageData are used
                        // only when there is no metadata and both of them are present.
                        final ColorSpaceTransform colorTransform = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);

                        if (colorTransform != null) {
                            if (colorTransformRationals == null) {
                                colorTransformRationals = new Rational[9];
                            }

                            if (colorTransformValues == null) {
                                colorTransformValues = new float[9];
                            }

                            // copyElements writes the 3x3 matrix row by row as nine rationals,
                            // which become the nine floats passed to the native read.
                            colorTransform.copyElements(colorTransformRationals, 0);
                            for (int i = 0; i < colorTransformRationals.length; i++) {
                                colorTransformValues[i] = colorTransformRationals[i].floatValue();
                            }

                            transform = colorTransformValues;
                        }

                        final RggbChannelVector gainsVector = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_GAINS);

                        if (gainsVector != null) {
                            if (colorGains == null) {
                                colorGains = new float[4];
                            }

                            // Fills four floats in R, G even, G odd, B order.
                            gainsVector.copyTo(colorGains, 0);

                            gains = colorGains;
                        }
                    } else if (imageData.mGains != null && imageData.mTransform != null) {
                        transform = imageData.mTransform;
                        gains = imageData.mGains;
                    }
                }

                // An IllegalStateException from the raw read leaves readerResult null, so
                // publishResults adds nothing for this frame.
                try {
                    readerResult = this.nativeReadImageRaw(this.nativeHandle, ((ImagePlane[])imageData.mImageData)[0].mPlane,
                            imageData.mWidth, imageData.mHeight, frameId, transform, gains);
                }
                catch (IllegalStateException ex) {
                    // Ignored; the frame produces no result.
                }
            } else if (!sensorRawMode && imageData.mImageData instanceof ImagePlane[]) {
                // Else we are a YUV image pipeline
                ImagePlane[] planes = (ImagePlane[]) imageData.mImageData;

                // extract data
                if (imageData.mImageFormat != HelperCaptureFormat.YUV420P)
                    readerResult =
                            this.nativeReadImage(this.nativeHandle, nativeImageType(imageData.mImageFormat),
                                    planes[0].mPlane,
                                    imageData.mWidth, imageData.mHeight, imageData.mRowBytes,
                                    frameId);
                else
                    readerResult =
                            this.nativeReadImagePlanar(this.nativeHandle, nativeImageType(imageData.mImageFormat),
                                    planes[0].mPlane, planes[1].mPlane, planes[2].mPlane,
                                    imageData.mWidth, imageData.mHeight, planes[0].mRowStride, planes[0].mPixelStride,
                                    planes[1].mRowStride, planes[1].mPixelStride, planes[2].mRowStride, planes[2].mPixelStride,
                                    frameId);

            }

            // The Reading event covers only the native read; publishing is timed separately as
            // Buffering.
            long decodeTime = decoderHandle.endEvent(decodeEvent);
            if (optionSevenSet) {
                dataDictionary.setValue("Elapsed_ImageTalbemex", decodeTime);
            }
            Event bufferingEvent = decoderHandle.startEvent(Event.EventState.Buffering, 0L);
            publishResults(readerResult, results);
            decoderHandle.endEvent(bufferingEvent);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ex.toString();
            }
            Log.e("ReaderTalbemex", msg);
        }
    }

    /**
     * In sensor raw mode a raw frame yields isFocusReady() and any other format yields false.
     * Otherwise a format equal to the last one yields isFocusReady(), and a new format yields
     * true. For example, YUV420 then NV21 passes the NV21 frame, and a second NV21 frame passes
     * only if focus is ready. lastFormat is updated in every case.
     */
    private boolean formatChanged(final ImageData imageData) {
        boolean formatChanged;
        boolean rtn;

        if (sensorRawMode) {
            // Once in sensor raw mode, frames of other formats are skipped
            formatChanged = imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW;
            rtn = formatChanged;
        } else {
            // check if image format changed
            formatChanged = imageData.mImageFormat == lastFormat;
            rtn = !formatChanged;
        }

        if (formatChanged) {
            rtn = isFocusReady();
        }

        lastFormat = imageData.mImageFormat;

        return rtn;
    }

    /**
     * dataDictionary is shared across results and changed for each one, so each result gets its
     * own copy() taken after its values are set. A null array publishes nothing.
     */
    private void publishResults(NativeTalbemexResult[] readerResults, ReaderResultAggregator results) {
        if (readerResults != null) {
            for (NativeTalbemexResult internalResult : readerResults) {
                String payloadString = internalResult.mPayloadPath;
                Payload payloadResult =
                        new RawPayload(
                                payloadString,
                                internalResult.mIsPrivate == 1);
                double scale = internalResult.mFineScale;
                double rot = internalResult.mRotation;
                int coarseScale = internalResult.mCoarseScale;
                int centerX = internalResult.mCenterX;
                int centerY = internalResult.mCenterY;
                int x = internalResult.mFineLocationX;
                int y = internalResult.mFineLocationY;

                dataDictionary.setValue("Decode_ImageTalbemex", payloadResult.getPayloadString());
                dataDictionary.setValue("ImageTalbemex_Scale", scale);
                dataDictionary.setValue("ImageTalbemex_Rotation", rot);

                // The region is centred on the fine location x and y, not on centerX and centerY.
                List<Point> readRegion = buildReadRegion(coarseScale, scale, x, y, rot);
                // The region is kept only when anyPointInBounds accepts it for the current frame
                // size.
                if (readRegion != null && anyPointInBounds(imageWidth, imageHeight, readRegion)) {
                    dataDictionary.setValue("ReadRegion", readRegion);
                } else {
                    // An earlier result's corners are not passed on as this one's.
                    dataDictionary.getMap().remove("ReadRegion");
                }

                if (optionSevenSet) {
                    dataDictionary.setValue("Reader", internalResult.mDecoderName);
                    dataDictionary.setValue("ImageTalbemex_CenterX", centerX);
                    dataDictionary.setValue("ImageTalbemex_CenterY", centerY);
                    dataDictionary.setValue("ImageTalbemex_FineScale", scale);
                    dataDictionary.setValue("ImageTalbemex_CoarseScale", coarseScale);
                    dataDictionary.setValue("ImageTalbemex_FineLocationX", x);
                    dataDictionary.setValue("ImageTalbemex_FineLocationY", y);
                }

                // The copy freezes this result's metadata before the next loop pass overwrites the
                // shared dictionary.
                results.addMetadata(payloadResult, dataDictionary.copy(), payloadBuffer.replacePayload(payloadResult));
            }
        }
    }

    /**
     * Rotates the offset with the standard 2D rotation matrix and adds it to the centre,
     * truncating toward zero. For example, centre (100, 100), offset (10, 0) and 90 degrees give
     * xPrime about 0 and yPrime 10, so the point is (100, 110).
     */
    private Point rotatePoint(int centerX,
                              int centerY, int deltaX, int deltaY, double rotationDegrees) {
        double rotation = Math.toRadians(rotationDegrees);
        float xPrime = (float) ((deltaX * Math.cos(rotation)) - (deltaY * Math.sin(rotation)));
        float yPrime = (float) ((deltaX * Math.sin(rotation)) + (deltaY * Math.cos(rotation)));
        return new Point((int) (centerX + xPrime), (int) (centerY + yPrime));
    }

    /**
     * The half-side is coarseScale times 64 times fineScale, truncated. For example, coarseScale 2
     * and fineScale 1.5 give 192, so each corner sits 192 pixels from the centre on both axes
     * before rotation. The list always holds four points in CORNERS order.
     */
    private List<Point> buildReadRegion(int coarseScale, double fineScale, int centerX, int centerY,
                                        double rotation) {
        List<Point> readRegion = new ArrayList<>();
        int dimension = (int) (coarseScale * 128.0F / 2.0F * (float) fineScale);

        for (Point corner : CORNERS) {
            readRegion.add(rotatePoint(centerX, centerY, corner.x * dimension, corner.y * dimension, rotation));
        }

        return readRegion;
    }

    // Ordinal is passed to the native reader
    private enum ReadLevel {
        /**
         * Reordering these constants would change the numbers the native reader receives.
         */
        Off,
        Medium,
        High
    }
}
