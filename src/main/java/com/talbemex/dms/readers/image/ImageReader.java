package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.AbstractNativeReader;
import com.talbemex.dms.internal.readers.ImageBufferPool;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The ImageReader allows you to programmatically detect image watermarks and barcodes.
 * ImageReaders are instantiated via a fluent builder interface, {@link #Builder()},
 * a {@link SdkSession} and a symbology bitmask.
 */
public class ImageReader extends BaseReader {
    /**
     * Filled by createDetectors and emptied by release. Every frame, option and region call
     * iterates it in insertion order, with the watermark detector before the barcode detector.
     */
    final List<AbstractNativeReader> detectors = new ArrayList<>();
    private int frameCount;
    private ImageDetectionType imageDetectionType;
    private boolean extendedReadTypes;
    private boolean strictRegionCheck;

    /**
     * Reused across frames for repackaged frames and bitmaps. It is emptied on release.
     */
    private ImageBufferPool bufferPool = new ImageBufferPool();

    /**
     * Builder factory method.
     *
     * @return a new Builder
     */
    @NonNull
    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Builder
     */
    public static class Builder {
        protected Builder() {
            // intentionally empty
        }

        private ImageDetectionType detectionType = null;
        private boolean allowScheduling;
        private SdkSession sdkSession;
        private int symbologies;
        private ReaderOptions readerOptions;

        /**
         * Specify a valid {@link SdkSession} for this ImageReader. If you don't set
         * a session, a default one will be used.
         *
         * @param sdkSession a valid SdkSession
         * @return this builder instance
         */
        @NonNull
        public Builder setSdkSession(@Nullable SdkSession sdkSession) {
            this.sdkSession = sdkSession;
            return this;
        }


        /**
         * Optionally specify the symbologies for this reader to detect.
         *
         * @param symbologies the desired symbologies combined as a bitmask
         * @return this builder instance
         */
        @NonNull
        public Builder setSymbologies(int symbologies) {
            this.symbologies = symbologies;
            return this;
        }

        /**
         * Optionally specify the reader options for this reader.
         *
         * @param options the reader options
         * @return this builder instance
         */
        @NonNull
        public Builder setReaderOptions(@Nullable ReaderOptions options) {
            this.readerOptions = options;
            return this;
        }

        /**
         * Specify the detection strategy to use for {@link BaseReader.ImageSymbology#Image_Talbemex}
         * detection. A detection strategy is required to build the reader.
         *
         * @param detectionType a valid ImageDetectionType
         * @param allowScheduling whether to allow the SDK to manage the scheduling of detection loops
         * @return this builder instance
         */
        @NonNull
        public Builder setDetectionStrategy(@NonNull ImageDetectionType detectionType, boolean allowScheduling) {
            this.detectionType = detectionType;
            this.allowScheduling = allowScheduling;
            return this;
        }

        /**
         * Build the image reader.
         *
         * @return an instance of an image reader
         * @throws ReaderException
         */
        @NonNull
        public ImageReader build() throws ReaderException {
            if (sdkSession == null) {
                sdkSession = SdkSession.Builder().build();
            }
            SdkSessionInfo info = new SdkSessionInfo(sdkSession);
            if (info.isValid()) {
                if (detectionType != null) {
                    return new ImageReader(this.symbologies, detectionType, allowScheduling, this.readerOptions);
                } else {
                    throw new ReaderException(R.string.error_dms_reader_missing_detection_type);
                }
            } else {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }
        }
    }

    /**
     * The detection type and scheduling flag are stored before initialize, because createDetectors
     * pushes them to each detector.
     */
    private ImageReader(int symbologies, @NonNull ImageDetectionType detectionType, boolean allowScheduling, @Nullable ReaderOptions options) throws ReaderException {
        super(symbologies, options);
        this.imageDetectionType = detectionType;
        mAllowScheduling = allowScheduling;
        initialize();
    }

    @Override
    protected void initialize() throws ReaderException {
        super.initialize();

        mActionLock.lock();
        try {
            // Clears any previous detectors so that a repeated initialize does not add a second
            // set. release takes mActionLock again while it is held here, which relies on the lock
            // being reentrant.
            release();
            // These flags are on only when the option value is exactly "1". When the option is
            // absent they are false.
            this.extendedReadTypes = ReaderOptions.isOptionSet(mOptions, "OptionEntry3", "1");

            this.strictRegionCheck = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");

            // The counter restarts, so the first frame processed after initialize is numbered 1.
            this.frameCount = 0;
            this.createDetectors();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void createDetectors() throws ReaderException {
        super.createDetectors();

        if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Image_Talbemex must be in the mask unless the OptionEntry4 option is set to "1".
        if (!ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        // Each detector is created only if the mask includes a symbology it supports. A native
        // load failure maps to a module-specific error. A ReaderException without a message is
        // rethrown with the generic invalid-parameter text.
        if (ReaderTalbemex.supportsMask(mSymbologyMask)) {
            try {
                ReaderTalbemex talbemex = new ReaderTalbemex(mSymbologyMask, mOptions, false);
                detectors.add(talbemex);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("ImageReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }
                Log.e("ImageReader", message, e);
                throw new ReaderException(message);
            }
        }

        if (ReaderBarcode.supportsMask(mSymbologyMask)) {
            try {
                ReaderBarcode barcode = new ReaderBarcode(mSymbologyMask, mOptions, false);
                detectors.add(barcode);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("ImageReader", "Unable to load barcode lib", e);
                // A detector created above is stopped with the failed build.
                releaseDetectors();
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
                }
                Log.e("ImageReader", message, e);
                releaseDetectors();
                throw new ReaderException(message);
            }
        }

        // The scheduling flag and detection type reach every detector only here. Afterwards,
        // setAllowPerformanceScheduling updates just the flag.
        for (AbstractNativeReader aDetector : detectors) {
            aDetector.setEnabled(mAllowScheduling);
            aDetector.setDetectionType(this.imageDetectionType);
        }
    }

    /**
     * Stops the detectors and removes them, so rebuilt detectors replace them.
     */
    @Override
    protected void releaseDetectors() {
        for (AbstractNativeReader reader : detectors) {
            reader.stop();
        }
        detectors.clear();
    }

    @Override
    public void release() {
        mActionLock.lock();
        try {
            // Detectors are stopped before the list is cleared. After release, frames and bitmaps
            // run through no detectors and return an empty aggregate.
            releaseDetectors();
            bufferPool.clear();
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();

        for (AbstractNativeReader reader : detectors) {
            reader.clearPayload();
        }
    }

    @Override
    public void setAllowPerformanceScheduling(boolean allow) {
        // Keeps each detector's enabled state in step with the reader-level flag.
        super.setAllowPerformanceScheduling(allow);
        for (AbstractNativeReader reader : detectors) {
            reader.setEnabled(allow);
        }
    }

    /**
     * Supply an image frame to be processed. The return value will contain the results
     * of all detectors for this frame.
     *
     * @param imageSnapshot the image frame to be processed
     * @return the aggregated reader result for this frame
     * @throws ReaderException an exception if there is a problem processing the image
     */
    @Nullable
    public ReaderResult processImageFrame(@NonNull ImageData imageSnapshot) throws ReaderException {
        ImageBufferPool.PooledImageBuffer buffer = null;
        ReaderResultAggregator response = new ReaderResultAggregator();

        mActionLock.lock();
        try {
            // The frame number is incremented before any work, so a frame that later throws still
            // consumes a number.
            response.setFrameNumber(++frameCount);

            // Frames that need repackaging are copied into a pooled buffer first. Failing to
            // acquire a buffer or fill it is reported as an allocation failure.
            if (imageSnapshot.isRepackageRequired()) {
                int bufferSize = imageSnapshot.getImageBufferSize();
                buffer = bufferPool.acquire(bufferSize);
                if (buffer != null) {
                    imageSnapshot = buffer.fillFrom(imageSnapshot);
                    if (imageSnapshot == null) {
                        throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                    }
                } else {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }
            }

            for (AbstractNativeReader aDetector : detectors) {
                aDetector.readFrame(response, imageSnapshot, frameCount);
            }

            return response;
        } finally {
            // Returned to the pool only after every detector has read from it, or on failure.
            if (buffer != null) {
                bufferPool.release(buffer);
            }
            mActionLock.unlock();
        }
    }

    @Nullable
    public ReaderResult processBitmap(@NonNull Bitmap bitmap) throws ReaderException {
        ImageBufferPool.PooledImageBuffer pooledBuffer = null;
        ReaderResultAggregator response = new ReaderResultAggregator();

        mActionLock.lock();
        try {
            response.setFrameNumber(++frameCount);

            // Only ARGB_8888 is accepted because the raw pixels are copied as-is and labelled
            // ARGB8888 for the detectors.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }

            // these symbologies can only be read from bitmaps when extended read types are enabled
            if (((mSymbologyMask & All_Barcode_1D_Readers) != 0) && !this.extendedReadTypes) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
            }

            // getByteCount sizes the pooled buffer to the whole bitmap, rows times row bytes.
            int bufferSize = bitmap.getByteCount();
            pooledBuffer = bufferPool.acquire(bufferSize);
            if (pooledBuffer != null) {
                bitmap.copyPixelsToBuffer(pooledBuffer.getBuffer());

                ImageData sd = new ImageData(pooledBuffer.getPlanes(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), HelperCaptureFormat.ARGB8888, true);
                for (AbstractNativeReader aDetector : detectors) {
                    aDetector.onCameraReady();
                    aDetector.readFrame(response, sd, frameCount);
                }

                return response;
            } else {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }
        } finally {
            if (pooledBuffer != null) {
                bufferPool.release(pooledBuffer);
            }
            mActionLock.unlock();
        }
    }

    /**
     * Specify an area of interest for the image detection.
     *
     * @param region  region applied to all detectors of this reader
     * @return Error_Invalid_Image_Region if the region is not valid, otherwise None
     */
    @NonNull
    public ReaderError setImageDetectionRegion(@NonNull RectF region) {
        // The second argument is the inverse of the OptionEntry5 flag. An invalid region leaves
        // every detector's current region unchanged.
        if (!isValidRegion(region, !this.strictRegionCheck)) {
            return ReaderError.Error_Invalid_Image_Region;
        }

        for (AbstractNativeReader reader : detectors) {
            reader.setRegion(region);
        }

        return ReaderError.None;
    }
}
