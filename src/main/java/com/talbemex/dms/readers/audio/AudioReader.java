package com.talbemex.dms.readers.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The AudioReader allows you to programmatically detect audio watermarks.
 * AudioReaders are instantiated via a fluent builder interface, {@link #Builder()},
 * a {@link SdkSession} and a symbology bitmask.
 */
public class AudioReader extends BaseReader {
    /**
     * Null after release. Processing then returns null instead of throwing.
     */
    private AudioNative nativeReader;
    private int sampleRate;
    private int numChannels;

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
     * The builder class used to construct an AudioReader.
     */
    public static class Builder {
        protected Builder() {
            // intentionally empty
        }

        private SdkSession sdkSession;
        private int symbologies;
        private ReaderOptions readerOptions;
        /**
         * Both values default to 0, which createDetectors rejects. Callers must set 16000 and 1
         * explicitly.
         */
        private int sampleRate;
        private int channelCount;

        /**
         * Specify a valid {@link SdkSession} for this AudioReader. If you don't set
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
         * Required sampling rate of audio stream.
         *
         * @param sampleRate the sampling rate of the audio stream
         * @return this builder instance
         */
        @NonNull
        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        /**
         * Required number of channels of audio stream.
         *
         * @param channelCount the number of channels of the audio stream
         * @return this builder instance
         */
        @NonNull
        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        /**
         * Build the audio reader.
         *
         * @return an instance of AudioReader
         * @throws ReaderException
         */
        @NonNull
        public AudioReader build() throws ReaderException {
            // A default session is used when none is set. An invalid session aborts the build
            // before any reader is created.
            if (sdkSession == null) {
                sdkSession = SdkSession.Builder().build();
            }
            SdkSessionInfo info = new SdkSessionInfo(sdkSession);
            if (info.isValid()) {
                return new AudioReader(this.symbologies, this.readerOptions, this.sampleRate, this.channelCount);
            } else {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }
        }
    }

    /**
     * The audio format is stored before createDetectors runs, because that method validates it.
     */
    private AudioReader(int symbologies, @Nullable ReaderOptions options, int sampleRate, int numChannels) throws ReaderException {
        super(symbologies, options);
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        createDetectors();
    }

    @Override
    protected void createDetectors() throws ReaderException {
        super.createDetectors();
        // The mask must contain at least one audio symbology and no image symbology.
        if (!validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        if (validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Only 16000 Hz mono input is accepted. Any other combination fails the build.
        if (sampleRate != 16000 || numChannels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        // A native library that is missing or denied loading is reported as a ReaderException
        // naming the audio module.
        try {
            nativeReader = new AudioNative(true);
            nativeReader.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("AudioReader", "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    @Override
    public void release() {
        // Runs under the action lock, so no processing call can run against a native reader that
        // is being stopped.
        mActionLock.lock();
        try {
            releaseDetectors();

            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Stops the native reader, so a rebuilt one replaces it.
     */
    @Override
    protected void releaseDetectors() {
        if (nativeReader != null) {
            nativeReader.stop();
        }
        nativeReader = null;
    }

    @Override
    public void clearCache() {
        super.clearCache();
        AudioNative reader = nativeReader;
        if (null != reader) {
            reader.reset();
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getNumChannels() {
        return numChannels;
    }

    @Nullable
    private ReaderResult decodeSamples(byte[] inSamples, int sizeInBytes) {
        // Callers must have checked nativeReader for null under the lock. Every payload found is
        // recorded with the metrics tracker before the result is returned.
        ReaderResult result = nativeReader.processAudio(inSamples, sizeInBytes);
        if (result != null) {
            List<Payload> payloads = result.getPayloads();
            if (payloads != null) {
                for (Payload payload : payloads) {
                    AppMetricsTracker.getInstance().recordPayload(payload);
                }
            }
        }
        return result;
    }

    /**
     * Supply a pointer to the audio sample buffer to be processed. The return value will contain
     * results if something was found in the buffer.
     *
     * @param inSamples  A pointer to the audio buffer from where read samples to be processed.
     * @param numSamples Number of samples to be processed.
     * @return discovered payloads, or null if nothing was found in the audio stream.
     */
    @Nullable
    public ReaderResult processAudioSamples(@NonNull byte[] inSamples, int numSamples) throws ReaderException {
        mActionLock.lock();
        try {
            if (nativeReader == null) {
                return null;
            }
            // Samples are counted as 2 bytes each. For example, 1600 samples (100 ms at 16000 Hz)
            // become 3200 bytes, so inSamples must hold at least that many.
            return decodeSamples(inSamples, 2 * numSamples);
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Supply a pointer to the audio sample buffer to be processed. The return value will contain
     * results if something was found in the buffer.
     *
     * @param sampleBuffer A pointer to the audiobuffer from where read samples to be processed.
     * @return discovered payloads, or null if nothing was found in the audio stream.
     * @throws Exception if processing fails
     */
    @Nullable
    public ReaderResult processAudioSamples(@NonNull ByteBuffer sampleBuffer) throws Exception {
        mActionLock.lock();
        try {
            if (nativeReader == null) {
                return null;
            }
            // The position is used as the byte count and reading starts at index 0 of the backing
            // array. The buffer must not be flipped, and it must have an accessible array.
            return decodeSamples(sampleBuffer.array(), sampleBuffer.position());
        } finally {
            mActionLock.unlock();
        }
    }

}
