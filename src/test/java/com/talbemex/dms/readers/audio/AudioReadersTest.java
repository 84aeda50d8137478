/*
 * Exercises the two audio readers. AudioReader is fed PCM buffers directly, while
 * AudioCaptureReader pulls samples from a microphone installed by the test helper and reports
 * through a ResultListener. Buffers are 4096 zero bytes, optionally marked with PAYLOAD by
 * Codes.mark, and both readers are expected to report that string. The tests also check that
 * dropped partial buffers and repeated results give null, that builders reject bad sample rates,
 * channel counts and symbology masks with resource messages, and that the native worker thread
 * count follows rebuild and release.
 */
package com.talbemex.dms.readers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.testing.Codes;
import com.talbemex.testing.Licensed;
import com.talbemex.testing.MainLooper;
import com.talbemex.testing.Microphone;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioReadersTest {

    /**
     * The exact string written into the PCM and expected back as the audio payload.
     */
    private static final String PAYLOAD = "AUDIO.AFRE.WM1.v1.0123ABCD";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    private static ReaderOptions metricsOff() {
        ReaderOptions options = new ReaderOptions();
        options.setValue("OptionEntry2", "1"); // no server here
        return options;
    }

    /** 4096 bytes of PCM, the stand-in's marker at offset. */
    private static byte[] pcm(int offset) {
        byte[] pcm = new byte[4096];
        // A negative offset skips the marking and leaves 4096 zero bytes, which are used as
        // buffers with nothing to find.
        if (offset >= 0) {
            Codes.mark(pcm, offset, "AW:", PAYLOAD);
        }
        return pcm;
    }

    /**
     * Every builder shares the session and the options with metrics off; only the symbology mask,
     * sample rate and channel count vary, which is what the error cases need.
     */
    private static AudioReader.Builder builder(int symbologies, int sampleRate, int channels) throws Exception {
        return AudioReader.Builder().setSdkSession(Licensed.session("https://localhost")).setSymbologies(symbologies)
                .setReaderOptions(metricsOff()).setSampleRate(sampleRate).setChannelCount(channels);
    }

    /**
     * Counts live threads whose class name ends in AudioNative$ProcessingThread. Comparing this
     * count before and after a rebuild or a release shows how many native workers are running.
     */
    private static long audioWorkers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("AudioNative$ProcessingThread")).count();
    }

    @Test
    public void audioReaderFindsThePayloadInSamples() throws Exception {
        AudioReader reader = builder(BaseReader.All_Audio_Readers, 16000, 1).build();

        // The marked 4096-byte array is passed with a count of 2048, and a payload is expected
        // from that single call.
        ReaderResult marked = reader.processAudioSamples(pcm(100), 2048);
        Payload payload = marked.getPayloads().get(0);
        assertEquals(BaseReader.AudioSymbology.Audio_Talbemex, payload.getSymbology());
        assertEquals(PAYLOAD, payload.getRepresentation(Payload.BasicRepresentation.Audio_Talbemex));
        // Half a buffer completes nothing, and the last result is not given again.
        assertNull(reader.processAudioSamples(pcm(-1), 1024).getPayloads());
        assertNull(reader.processAudioSamples(pcm(-1), 1024).getPayloads());
        // The ByteBuffer overload receives the marker at offset 3000. put leaves the buffer's
        // position at its end, and the buffer is not flipped before the call.
        assertNotNull(reader.processAudioSamples(ByteBuffer.allocate(4096).put(pcm(3000))).getPayloads());

        // A rebuild replaces the native reader and its worker thread.
        long workers = audioWorkers();
        // Setting the same mask again still rebuilds the native reader. An unchanged worker count
        // means the old thread has ended as the new one started.
        reader.setSymbologies(BaseReader.All_Audio_Readers);
        assertEquals(workers, audioWorkers());
        assertNotNull(reader.processAudioSamples(pcm(0), 2048).getPayloads());
        reader.release();
        // release stops the rebuilt reader's worker, so the count drops by exactly one.
        assertEquals(workers - 1, audioWorkers());
    }

    @Test
    public void audioReaderBuilderErrors() throws Exception {
        // 44100 Hz and two channels each fail as an unsupported audio config, an image-only mask
        // has no valid symbology, and the audio mask with bit 1 added is an invalid symbology.
        // 16000 Hz mono with the plain audio mask builds successfully in the other tests.
        int[][] cases = {{BaseReader.All_Audio_Readers, 44100, 1}, {BaseReader.All_Audio_Readers, 16000, 2},
                {BaseReader.All_Image_Readers, 16000, 1}, {BaseReader.All_Audio_Readers | 1, 16000, 1}};
        int[] messages = {R.string.error_dms_reader_audio_unsupported_audio_config,
                R.string.error_dms_reader_audio_unsupported_audio_config,
                R.string.error_dms_reader_no_valid_symbology, R.string.error_dms_reader_invalid_symbology};
        for (int i = 0; i < cases.length; i++) {
            try {
                builder(cases[i][0], cases[i][1], cases[i][2]).build();
                // fail throws an AssertionError, which is not a ReaderException, so it escapes the
                // catch and names the index of the case that built.
                fail("built " + i);
            } catch (ReaderException e) {
                assertEquals(RuntimeEnvironment.getApplication().getString(messages[i]), e.getMessage());
            }
        }
    }

    @Test
    public void audioCaptureReaderReadsTheMicrophone() throws Exception {
        Microphone.install(pcm(1000));
        // The listener appends from the reader's delivery path while the test polls the list, so a
        // copy-on-write list is used.
        List<ReaderResult> results = new CopyOnWriteArrayList<>();
        AudioCaptureReader reader = AudioCaptureReader.Builder().setSdkSession(Licensed.session("https://localhost"))
                .setSymbologies(BaseReader.All_Audio_Readers).setReaderOptions(metricsOff())
                .setResultListener(new ResultListener() {
                    @Override
                    public void onReaderResult(ReaderResult result, BaseReader.ResultType type) {
                        assertEquals(BaseReader.ResultType.Audio, type);
                        results.add(result);
                    }

                    @Override
                    public void onError(BaseReader.ReaderError error, BaseReader.ResultType type) {
                    }
                }).build();

        reader.start();
        // MainLooper.await polls the condition and returns true once it holds; a false return
        // fails the test.
        assertTrue(MainLooper.await(() -> !results.isEmpty()));
        assertEquals(PAYLOAD, results.get(0).getPayloads().get(0).getPayloadString());
        assertNotNull(results.get(0).getNewPayloads());
        reader.stop();
        // After stop, the first sleep and drain flush anything already posted, so the count taken
        // next is final. The second sleep and drain then prove that no further results arrive
        // while stopped.
        Thread.sleep(500);
        MainLooper.await(() -> true);
        int stopped = results.size();
        Thread.sleep(500);
        MainLooper.await(() -> true);
        assertEquals(stopped, results.size());

        // Clearing the cache makes the same payload count as new again, so the first result after
        // the restart carries new payloads.
        reader.clearCache();
        reader.start();
        assertTrue(MainLooper.await(() -> results.size() > stopped));
        assertNotNull(results.get(stopped).getNewPayloads());
        reader.release();
    }
}
