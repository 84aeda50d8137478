package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.internal.ImageFramePool;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.AbstractNativeReader;
import com.talbemex.dms.internal.readers.ImageBufferPool;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Reads image frames, either passed to processImageFrame or delivered by an attached CameraHelper.
 * Every detector runs on each frame while mActionLock is held. Frame numbers restart at 1 after
 * each initialize.
 */
public class VideoCaptureReader extends BaseCaptureReader
   {
    /**
     * The image detectors that are attached to this CaptureReader session
     */
    final List<AbstractNativeReader> detectors = new ArrayList<AbstractNativeReader>();

    private CameraHelper cameraHelper = null;
    private ImageFramePool imageTracker;
    private ImageBufferPool imageBufferPool = new ImageBufferPool();
    private boolean legacyRegionMode;
    private boolean frameStorageEnabled;
    private BaseReader.ImageDetectionType detectionType;
    /**
     * A new zero-permit semaphore is made each time detectors are created. Each frame waits for
     * one permit per detector.
     */
    private Semaphore detectorSemaphore;
    /**
     * Number of the last processed frame. initialize resets it to 0 and each frame pre-increments
     * it, so the first frame is 1.
     */
    private int frameCounter;

    /**
     * Get the builder for the VideoCaptureReader
     *
     * @return  {@link Builder} for the {@link VideoCaptureReader}
     */
    public @NonNull
    static Builder Builder()
        {
        return new Builder();
        }


    /**
     * Constructor for internal use
     *
     * @param symbologies           The bitmask of active symbologies
     * @param detectionType         Image detection behavior to use
     * @param performanceScheduling True if performance model will control processing
     * @param options               The {@link ReaderOptions} used to configure reader
     * @param resultListener        The {@link ResultListener} for getting results from the reader
     * @param cameraHelper          Optional, the camera helper
     * @throws ReaderException If there was a problem initializing the reader
     * @hide
     */
    private VideoCaptureReader(int symbologies, @NonNull BaseReader.ImageDetectionType detectionType, boolean performanceScheduling, ReaderOptions options, ResultListener resultListener, CameraHelper cameraHelper) throws ReaderException
        {
        super(symbologies, resultListener, options);

        this.detectionType = detectionType;
        // No detectors exist yet, so this only records the flag. createDetectors later enables
        // each new detector from mAllowScheduling.
        setAllowPerformanceScheduling(performanceScheduling);

        if (cameraHelper != null)
            {
            // The camera is attached before initialize. initialize calls releaseResources(false),
            // so the camera stays attached.
            attachCamera(cameraHelper);
            }

        // Initialize reader instances.
        initialize();
        }


    /**
     * Release reader memory used
     *
     * @param releaseCamera True if camera is to be released
     * @hide
     */
    private void releaseResources(boolean releaseCamera)
        {
        // initialize and release call this while already holding mActionLock, so the lock must be
        // reentrant. The camera is detached only when releaseCamera is true.
        mActionLock.lock();
        try
            {
            if (releaseCamera)
                {
                releaseCamera();
                }

            // Stop and remove the detectors
            releaseDetectors();

            // This will clear down any retained memory.
            if (imageTracker != null)
                {
                imageTracker.clearPool();
                }

            // Release any borrowed images
            imageBufferPool.clear();
            }
        finally
            {
            mActionLock.unlock();
            }
        }


    /**
     * @hide
     */
    @Override
    protected void createDetectors() throws ReaderException
        {
        // Base setup runs first. The mask is then checked in order: it must contain image
        // symbologies, must contain no audio symbology, and must include Image_Talbemex unless
        // option OptionEntry4 is "1".
        super.createDetectors();

        // Validate symbology requirements
        if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader))
            {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
            }
        else if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader))
            {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
            }
        else if (!BaseReader.ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && !ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1"))
            {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
            }

        // Use only the image-derived symbologies
        if (ReaderTalbemex.supportsMask(mSymbologyMask))
            {
            // The Talbemex detector is added first, so it is fed each frame before the barcode
            // detector.
            try
                {
                ReaderTalbemex imageDetector = new ReaderTalbemex(mSymbologyMask, mOptions, true);
                detectors.add(imageDetector);
                }
            catch (UnsatisfiedLinkError | SecurityException e)
                {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
                }
            catch (ReaderException e)
                {
                // A failure without a message is rethrown with the generic invalid-parameter text,
                // so the thrown exception always carries a message.
                String message = e.getMessage();
                if (message == null)
                    {
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
                    }

                Log.e("VideoCaptureReader", message, e);
                throw new ReaderException(message);
               }
            }

        // This check is independent of the one above, so a mask can yield one or both detectors.
        if (ReaderBarcode.supportsMask(mSymbologyMask))
            {
            try
                {
                ReaderBarcode imageDetector = new ReaderBarcode(mSymbologyMask, mOptions, true);
                detectors.add(imageDetector);
                }
            catch (UnsatisfiedLinkError | SecurityException e)
                {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                // A detector created above is stopped with the failed build.
                releaseDetectors();
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
                }
            catch (ReaderException e)
                {
                String message = e.getMessage();
                if (message == null)
                    {
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);
                    }

                Log.e("VideoCaptureReader", message, e);
                releaseDetectors();
                throw new ReaderException(message);
                }
            }

        // So that it can be shared among all detectors
        detectorSemaphore = new Semaphore(0);

        // Setup the detectors here
        for (final AbstractNativeReader detector : detectors)
            {
            // All detectors share one semaphore. A fresh one per creation keeps permits left over
            // from an earlier detector set from satisfying a later wait.
            detector.setCompletionSemaphore(detectorSemaphore);
            detector.setEnabled(mAllowScheduling);
            // A region set earlier through setImageDetectionRegion is not given to these new
            // detectors.
            detector.setDetectionType(detectionType);
            }
        }


    /**
     * Stop all detectors and remove them.
     *
     * @hide
     */
    @Override
    protected void releaseDetectors()
        {
        // Clear all the detectors
        for (final AbstractNativeReader detector : detectors)
            {
            // Each detector is stopped before the list is emptied. Once cleared, the detectors can
            // no longer be reached to stop them.
            detector.stop();
            }

        // And remove them
        detectors.clear();
        }


    /**
     * Initialize and allocate necessary objects.
     *
     * @hide
     */
    @Override
    protected void initialize() throws ReaderException
        {
        super.initialize();

        // This can be repeated. Existing detectors and pooled memory are released first, while any
        // attached camera is kept.
        mActionLock.lock();
        try
            {
            // First release any conflicting resources
            releaseResources(false);

            // And re-initialize
            this.imageTracker = ImageFramePool.getInstance();
            // Frame numbering restarts, so the next frame processed is 1.
            this.frameCounter = 0;
            this.legacyRegionMode = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");
            // Option value "0" sets frameStorageEnabled. processImageFrame passes frames to
            // captureFrame only while this is false.
            this.frameStorageEnabled = ReaderOptions.isOptionSet(mOptions, "EnableImageFrameStorage", "0");

            // And create the detectors
            createDetectors();
            }
        finally
            {
            mActionLock.unlock();
            }
        }


    /**
     * {@inheritDoc}
     */
    @Override
    public void release()
        {
        // Detectors, pooled memory and the camera are released before the base class releases.
        mActionLock.lock();
        try
            {
            // Shut down the processor
            releaseResources(true);

            // And call through
            super.release();
            }
        finally
            {
            mActionLock.unlock();
            }
        }


    @Override
    public void clearCache()
        {
        super.clearCache();

        // Finish working with particular frame(s)
        for (final AbstractNativeReader detector : detectors)
            {
            detector.clearPayload();
            }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAllowPerformanceScheduling(boolean allowScheduling)
        {
        super.setAllowPerformanceScheduling(allowScheduling);
        for (final AbstractNativeReader detector : detectors)
            {
            // Only detectors that exist now are updated. Detectors created later take
            // mAllowScheduling in createDetectors.
            detector.setEnabled(allowScheduling);
            }
        }

    /**
     * Process an image frame retrieved from the camera. This is used for direct read.
     *
     * @param imageData  The {@link ImageData} for the frame
     * @throws ReaderException  An error occurred during processing of the frame
     * @hide
     */
    public void processImageFrame(@NonNull ImageData imageData) throws ReaderException
        {
        // Set only when the frame had to be copied into a pooled buffer. It goes back to the pool
        // after frame capture.
        ImageBufferPool.PooledImageBuffer borrowedFrame = null;
        // The whole frame runs under mActionLock, so release or initialize cannot swap the
        // detectors in the middle of a frame.
        mActionLock.lock();
        try
            {
            // A new aggregator per frame collects the results from every detector.
            ReaderResultAggregator aggregator = new ReaderResultAggregator();

            // Clear out any reference to the last-processed payload.
            imageTracker.releaseFrame(frameCounter);

            // Repackage the frame into a pooled buffer when required.
            if (imageData.isRepackageRequired())
                {
                // The pooled buffer is sized by getImageBufferSize. A null buffer rejects the
                // frame with the allocation error.
                borrowedFrame = imageBufferPool.acquire(imageData.getImageBufferSize());
                if (borrowedFrame != null)
                    {
                    imageData = borrowedFrame.fillFrom(imageData);
                    }
                else
                    {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                    }
                }

            // If fillFrom returns null, the frame also ends in the allocation error.
            if (imageData != null)
                {
                // The previous frame number was released above, before this increment. Example:
                // after frames 1 and 2, the next call releases frame 2 and numbers this frame 3.
                aggregator.setFrameNumber(++frameCounter);
                for (final AbstractNativeReader detector : detectors)
                    {
                    // Every detector gets the same aggregator, image and frame number.
                    detector.onCameraReady();
                    detector.readFrame(aggregator, imageData, frameCounter);
                    }

                try
                    {
                    // Blocks until detectors.size() permits have been released. With no detectors,
                    // acquire(0) returns at once.
                    detectorSemaphore.acquire(detectors.size());
                    }
                catch (InterruptedException e)
                    {
                    Log.e("VideoCaptureReader", "NRR: Await interrupted", e);
                    }

                // The frame is stored only when there are payloads, frameStorageEnabled is false
                // and the format is not SENSOR_RAW.
                if ((aggregator.getPayloads() != null) && (!frameStorageEnabled && (imageData.mImageFormat != HelperCaptureFormat.SENSOR_RAW)))
                    {
                    aggregator.captureFrame(frameCounter, imageData);
                    }

                // And send the read results to the caller
                notifyOfReadResults(aggregator, BaseReader.ResultType.Image);
                }
            else
                {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }
            }
        finally
            {
            if (borrowedFrame != null)
                {
                // The buffer returns to the pool only after captureFrame has been given the
                // frame, or when the frame fails.
                imageBufferPool.release(borrowedFrame);
                }
            mActionLock.unlock();
            }
        }

    /**
     * Set image detection region. The reader will do detection only in this region.
     *
     * @param region  The detection region
     * @return        {@link BaseReader.ReaderError#Error_Invalid_Image_Region} if region is invalid, {@link BaseReader.ReaderError#None} otherwise
     */
    @NonNull
    public BaseReader.ReaderError setImageDetectionRegion(@NonNull RectF region)
        {
        // In legacy region mode, false is passed as the second validity argument. Only the current
        // detectors receive the region.
        if (isValidRegion(region, !legacyRegionMode))
            {
            for (final AbstractNativeReader detector : detectors)
                {
                detector.setRegion(region);
                }
            }
        else
            {
            return BaseReader.ReaderError.Error_Invalid_Image_Region;
            }

        return BaseReader.ReaderError.None;
        }

    /**
     * Attach the camera for direct (software) camera access.
     *
     * @param cameraHelper  The configured {@link CameraHelper}
     * @hide
     */
    public void attachCamera(@NonNull CameraHelper cameraHelper)
        {
        // Detaching the old helper first keeps it from feeding frames into this reader.
        if (this.cameraHelper != null)
            {
            // Detach this camera first
            releaseCamera();
            }

        this.cameraHelper = cameraHelper;
        this.cameraHelper.setDataListener(new CameraDataListener()
            {
            @Override
            public void onPreviewFrame(@NonNull ImageData frame)
                {
                try
                    {
                    // This runs on whatever thread the helper delivers frames on. A
                    // ReaderException is only printed, and that frame is dropped.
                    processImageFrame(frame);
                    }
                catch (ReaderException e)
                    {
                    e.printStackTrace();
                    }
                }
            });
        }

    /**
     * Release the camera.
     *
     * @hide
     */
    public void releaseCamera()
        {
        if (cameraHelper != null)
            {
            // Clearing the listener stops further frames from reaching processImageFrame.
            cameraHelper.setDataListener(null);
            }

        cameraHelper = null;
        }


    /**
     * Builder class for the {@link VideoCaptureReader}.
     */
    public static class Builder
        {
        protected Builder()
            {
            // To prevent subclassing outside of this package
            }



        private SdkSession sdkSession;
        private CameraHelper cameraHelper;
        private int symbologies;
        private ReaderOptions readerOptions;
        /**
         * Defaults: Default detection type, with performance scheduling allowed.
         */
        private BaseReader.ImageDetectionType detectionType = BaseReader.ImageDetectionType.Default;
        private boolean performanceScheduling = true;
        private ResultListener resultListener;


        /**
         * Set the {@link SdkSession} for the {@link VideoCaptureReader}.
         * A default session is created when none is set.
         *
         * @param sdkSession  The {@link SdkSession} to set on the builder.
         * @return            This builder instance.
         */
        public @NonNull
        Builder setSdkSession(@Nullable SdkSession sdkSession)
            {
            this.sdkSession = sdkSession;
            return this;
            }

        /**
         * Set an existing {@link CameraHelper}.
         * This is optional.
         *
         * @param cameraHelper  The {@link CameraHelper} to set on the builder.
         * @return              This builder instance.
         */
        public @NonNull
        Builder setCameraHelper(@Nullable CameraHelper cameraHelper)
            {
            this.cameraHelper = cameraHelper;
            return this;
            }

        /**
         * Set the mask for the {@link BaseReader.ReaderType#ImageReader} symbologies to be used.
         * This is required.
         *
         * @param symbologies  The symbology mask to set on the builder.
         * @return             This builder instance.
         */
        public @NonNull
        Builder setSymbologies(int symbologies)
            {
            this.symbologies = symbologies;
            return this;
            }

        /**
         * Set the behavior to use when detecting results for the {@link Builder}.
         *
         * @param detectionType  The detection behavior to use
         * @param performanceScheduling  True if performance scheduling is allowed
         * @return               This builder instance.
         */
        public @NonNull
        Builder setDetectionStrategy(@NonNull BaseReader.ImageDetectionType detectionType, boolean performanceScheduling)
            {
            this.detectionType = detectionType;
            this.performanceScheduling = performanceScheduling;
            return this;
            }

        /**
         * Set the {@link ReaderOptions} for the {@link VideoCaptureReader}.
         * This is optional.
         *
         * @param readerOptions An optional read
         *                      {@link ReaderOptions} to set on the builder.
         * @return              This builder instance.
         */
        public @NonNull
        Builder setReaderOptions(@Nullable ReaderOptions readerOptions)
            {
            this.readerOptions = readerOptions;
            return this;
            }

        /**
         * Set the {@link ResultListener} for the {@link VideoCaptureReader}.
         * This is required.
         *
         * @param resultListener  The {@link ResultListener} to set on the builder.
         * @return                This builder instance.
         */
        public @NonNull
        Builder setResultListener(@NonNull ResultListener resultListener)
            {
            this.resultListener = resultListener;
            return this;
            }


        /**
         * Use the current builder settings to build a {@link VideoCaptureReader}.
         *
         * @return                      The configured {@link VideoCaptureReader}.
         * @throws ReaderException  Throws if this builder can't create a valid instance.
         */
        public @NonNull
        VideoCaptureReader build() throws ReaderException
            {
            // A default session is built when none was set.
            if (sdkSession == null)
                {
                sdkSession = SdkSession.Builder().build();
                }

            // The key is checked before the listener, so an invalid key is reported even when no
            // listener is set.
            if (new SdkSessionInfo(sdkSession).isValid())
                {
                if (resultListener != null)
                    {
                    return new VideoCaptureReader(symbologies, detectionType, performanceScheduling, readerOptions, resultListener, cameraHelper);
                    }
                else
                    {
                    throw new ReaderException(R.string.error_dms_reader_missing_listener);
                    }
                }
            else
                {
                throw new ReaderException(R.string.error_dms_invalid_key);
                }
            }
        }
    }
