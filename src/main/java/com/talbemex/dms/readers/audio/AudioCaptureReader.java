package com.talbemex.dms.readers.audio;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.talbemex.capture.audio.AudioDataListener;
import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.nio.ByteBuffer;

/**
 * Reader that takes microphone buffers from AudioHelper and feeds them to the native audio
 * detector. Results go only to the ResultListener; nothing is returned to the caller.
 */
public class AudioCaptureReader extends BaseCaptureReader {
    private AudioNative nativeReader;
    /**
     * Fixed at 16000 Hz and one channel. createDetectors rejects any other values, so changing
     * these defaults makes every build fail.
     */
    private int sampleRate = 16000;
    private int numChannels = 1;

    /**
     * The helper is created with the instance, before the constructor body calls createDetectors.
     * Each captured buffer is routed to processAudioSamples.
     */
    private AudioHelper audioHelper = AudioHelper.Builder()
            .setAudioDataListener(new AudioDataListener() {
                @Override
                public void onAudioBuffer(@NonNull ByteBuffer buf) {
                    try {
                        processAudioSamples(buf);
                    } catch (ReaderException e) {
                    }
                }
            })
            .build();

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
     * The builder class used to construct an AudioCaptureReader.
     */
    public static class Builder {
        protected Builder() {
            // intentionally empty
        }

        private ResultListener resultListener;
        private SdkSession sdkSession;
        private int symbologies;
        private ReaderOptions readerOptions;

        /**
         * Specify a valid {@link SdkSession} for this AudioCaptureReader. If you don't set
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
         * Specify the result listener for this reader. Results will be delivered via this listener.
         *
         * @param resultListener the result listener for this reader.
         * @return this builder instance
         */
        @NonNull
        public Builder setResultListener(@NonNull ResultListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        /**
         * Build the AudioCaptureReader.
         *
         * @return an instance of AudioCaptureReader
         * @throws ReaderException
         */

        @RequiresPermission(Manifest.permission.RECORD_AUDIO)
        @NonNull
        public AudioCaptureReader build() throws ReaderException {
            // A default session is used when none is set. A session that fails validation aborts
            // the build before any reader is created.
            if (sdkSession == null) {
                sdkSession = SdkSession.Builder().build();
            }
            SdkSessionInfo info = new SdkSessionInfo(sdkSession);
            if (!info.isValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }
            // The listener is required because this reader has no other way to hand back results.
            if (this.resultListener != null) {
                return new AudioCaptureReader(
                        this.symbologies, this.readerOptions, this.resultListener);
            } else {
                throw new ReaderException(R.string.error_dms_reader_missing_listener);
            }
        }
    }

    /**
     * Internal constructor.
     *
     * @param symbologies the desired symbologies for this reader
     * @param options     the desired reader options for this reader
     * @param listener    the listener results are delivered to
     * @throws ReaderException
     */

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private AudioCaptureReader(int symbologies, ReaderOptions options, ResultListener listener) throws ReaderException {
        super(symbologies, listener, options);
        createDetectors();
    }

    /**
     * Does nothing after release, because release nulls the helper.
     */
    public void start() {
        if (audioHelper != null) {
            audioHelper.start();
        }
    }

    public void stop() {
        if (audioHelper != null) {
            audioHelper.stop();
        }
    }

    @Override
    public void release() {
        // Runs under the action lock, so it cannot interleave with processAudioSamples. Both
        // fields are nulled afterwards, so later calls to start, stop, processAudioSamples or
        // clearCache skip the released objects.
        mActionLock.lock();
        try {
            if (audioHelper != null) {
                audioHelper.release();
            }
            audioHelper = null;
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

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void createDetectors() throws ReaderException {
        super.createDetectors();

        // The mask must contain at least one audio symbology and no image symbology.
        if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        if (sampleRate != 16000 || numChannels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        // A native library that is missing or denied loading surfaces as an Error or a
        // SecurityException. Both are turned into a ReaderException, so callers handle a single
        // type.
        try {
            nativeReader = new AudioNative(mResultListener);
            nativeReader.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("AudioCaptureReader", "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getNumChannels() {
        return numChannels;
    }

    /**
     * Supply a pointer to the audio sample buffer to be processed. The results will be available
     * via the ResultListener previously specified at construction time. Since audio scanning is a
     * background operation, this interface does not guarantee the live availability of results.
     *
     * @param audio A pointer to the audio buffer to be processed.
     */
    public void processAudioSamples(@NonNull ByteBuffer audio) throws ReaderException {
        // Serialised with release, so the native reader cannot be stopped and nulled while a
        // buffer is being fed.
        mActionLock.lock();
        try {
            // The byte count passed is the buffer's position, not its limit. The producer must
            // leave the position just past the written data, starting from index 0 of the backing
            // array. array() throws for buffers without an accessible backing array.
            if (nativeReader != null) {
                nativeReader.feedAudio(audio.array(), audio.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }
}
