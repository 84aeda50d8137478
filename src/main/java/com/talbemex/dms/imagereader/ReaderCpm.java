/*
 * Keeps one ImageReader, built on first use and limited to the Talbemex image symbology, and
 * reduces each frame's result to its first payload. Every later frame on the same instance reuses
 * that reader. Failures are logged and answered with null rather than thrown. The static helper
 * forwards camera parameters to the shared Manager.
 */
package com.talbemex.dms.imagereader;

import android.hardware.Camera;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.image.ImageReader;

import java.util.List;

/**
 * Reads image watermarks from single NV21 camera frames through the SDK's ImageReader, with the
 * session of the licence key in the app's manifest.
 */
public class ReaderCpm {

    private ImageReader reader;

    /**
     * @return the first watermark in the frame, or null when there is none or the reader cannot
     * be built (for example, without a valid licence)
     */
    public CpmImage readImageSynchronous(byte[] rawImage, int width, int height) {
        try {
            // If build throws, reader stays null, so the next call tries to build it again.
            if (reader == null) {
                reader = ImageReader.Builder()
                        .setSymbologies(BaseReader.ImageSymbology.Image_Talbemex.getBitmaskValue())
                        .setDetectionStrategy(BaseReader.ImageDetectionType.Default, false)
                        .build();
            }
            // The frame is always tagged HelperCaptureFormat.YUV420, and the width is passed in
            // both the second and the fourth argument.
            ReaderResult result = reader.processImageFrame(new ImageData(rawImage, width, height, width, HelperCaptureFormat.YUV420, false));
            List<Payload> payloads = (result != null) ? result.getPayloads() : null;
            // A null result, a null list and an empty list all give null; when two watermarks are
            // found, only the one at index 0 is kept.
            return (payloads == null || payloads.isEmpty()) ? null : new CpmImage(payloads.get(0));
        } catch (ReaderException e) {
            Log.e("ReaderCpm", "Unable to read the image", e);
            return null;
        }
    }

    /**
     * The SDK reader reads classic watermarks in every frame, so this has no effect.
     */
    public void setClassicWatermarksSupported(boolean classicWatermarksSupported) {
    }

    /**
     * The SDK reader reads chroma watermarks in every frame, so this has no effect.
     */
    public void setChromaWatermarksSupported(boolean chromaWatermarksSupported) {
    }

    /**
     * The camera parameters the SDK's camera settings recommend for this device.
     */
    public static Camera.Parameters getBestCameraParameters(Camera.Parameters parameters) {
        // The Manager's answer is cast back to Camera.Parameters, so it must be of that type for
        // the cast to succeed.
        return (Camera.Parameters) Manager.getInstance().getRecommendedCameraParameters(0, parameters);
    }
}
