/*
 * Robolectric tests of audio capture, driving AudioHelper through its builder and AudioService
 * through its binder. Buffers are counted in AtomicIntegers because listeners run on the recording
 * thread while the asserts run on the test thread. setUp sets up the SDK provider so code that
 * needs the app context finds it, and gives the shadow microphone a fixed four-byte pattern. The
 * stays helper confirms that delivery has really ended after stop, release or destroy.
 */
package com.talbemex.capture.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.testing.MainLooper;
import com.talbemex.testing.Microphone;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Microphone.install(new byte[]{1, 2, 3, 4});
    }

    /**
     * True only if no buffer arrives during the second half-second; the first half-second lets
     * buffers already in flight drain.
     */
    private static boolean stays(AtomicInteger buffers) throws InterruptedException {
        Thread.sleep(500); // buffers already read may still arrive
        int before = buffers.get();
        Thread.sleep(500);
        return buffers.get() == before;
    }

    @Test
    public void startStopReleaseAndStartAgain() throws Exception {
        AtomicInteger buffers = new AtomicInteger();
        AtomicInteger badBuffers = new AtomicInteger();
        AudioHelper helper = AudioHelper.Builder().setAudioDataListener(buffer -> {
            // 125 ms of 16 kHz mono 16-bit audio, as recorded.
            if (buffer.position() != 4000 || buffer.get(0) != 1 || buffer.get(3) != 4) {
                // Counted rather than asserted, since a failed assertion on the recording thread
                // would not fail the test; the final assertEquals checks the count.
                badBuffers.incrementAndGet();
            }
            buffers.incrementAndGet();
        }).build();

        helper.start();
        // Waiting for two buffers, not one, shows that recording goes on rather than delivering a
        // single read.
        assertTrue(MainLooper.await(() -> buffers.get() >= 2));
        helper.stop();
        assertTrue(stays(buffers));
        helper.start();
        // Taken after the restart, so only buffers that arrive after it count toward the next
        // wait.
        int stopped = buffers.get();
        assertTrue(MainLooper.await(() -> buffers.get() > stopped + 1));

        helper.release();
        assertTrue(stays(buffers));
        int released = buffers.get();
        // Starting again after release must still deliver buffers, so a released helper can be
        // reused.
        helper.start();
        assertTrue(MainLooper.await(() -> buffers.get() > released + 1));
        helper.release();
        assertEquals(0, badBuffers.get());
    }

    @Test
    public void aSecondHelperTakesOverAStoppedRecording() throws Exception {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        AudioHelper one = AudioHelper.Builder().setAudioDataListener(buffer -> first.incrementAndGet()).build();
        AudioHelper two = AudioHelper.Builder().setAudioDataListener(buffer -> second.incrementAndGet()).build();
        one.start();
        assertTrue(MainLooper.await(() -> first.get() >= 1));
        one.stop();
        assertTrue(stays(first));
        // The second helper starts only after the first has stopped, and must then receive buffers
        // of its own.
        two.start();
        assertTrue(MainLooper.await(() -> second.get() >= 2));
        two.stop();
        assertTrue(stays(second));
        one.release();
        two.release();
    }

    @Test
    public void theRecordingThreadStopsAfterAFailedReadAndWithTheService() throws Exception {
        // Every read fails after a short sleep, so the recording thread does not spin while the
        // service moves to State_RESET.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                SystemClock.sleep(10);
                return -1; // the microphone fails, so the recorder is reset
            }
        });
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService.AudioServiceClientBinder binder = (AudioService.AudioServiceClientBinder) service.get().onBind(new Intent());
        AtomicInteger buffers = new AtomicInteger();
        binder.addListener(buffer -> buffers.incrementAndGet());
        assertTrue(binder.initialize(new AudioConfiguration(1, 1)));
        binder.startRecording();
        assertTrue(MainLooper.await(() -> binder.getAudioState() == AudioService.AudioState.State_RESET));
        binder.stopRecording();
        assertTrue(MainLooper.await(() -> binder.getAudioState() == AudioService.AudioState.State_STOPPED));

        // A working microphone is installed while stopped, so that a recording that was reset can
        // start again through the same binder.
        Microphone.install(new byte[]{1, 2});
        binder.startRecording();
        assertTrue(MainLooper.await(() -> buffers.get() >= 2));
        // Destroying the service must end the recording thread without a stopRecording call, which
        // stays then confirms.
        service.destroy();
        assertTrue(stays(buffers));
    }

    @Test
    public void releaseBeforeTheServiceConnectsLeavesTheMicrophoneOff() throws Exception {
        AtomicInteger buffers = new AtomicInteger();
        AudioHelper helper = AudioHelper.Builder().setAudioDataListener(buffer -> buffers.incrementAndGet()).build();
        // release comes right after start, before the main looper has run, so the service
        // connection has not been delivered yet.
        helper.start();
        helper.release();
        // The looper is idled, 800 ms pass, and it is idled again, so a connection callback queued
        // late still runs before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, buffers.get());
    }
}
