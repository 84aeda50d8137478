package com.talbemex.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * Robolectric's microphone, paced like a real one (16 kHz mono 16-bit: 32000 bytes a second),
 * playing the given PCM over and over.
 */
public final class Microphone {

    private Microphone() {}

    public static void install(byte[] pcm) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> {
            assertEquals(16000, record.getSampleRate());
            assertEquals(1, record.getChannelCount());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, record.getAudioFormat());
            return new ShadowAudioRecord.AudioRecordSource() {
                private int offset;

                @Override
                public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                    SystemClock.sleep(size * 1000L / 32000);
                    for (int i = 0; i < size; i++) {
                        buffer.put(buffer.position() + i, pcm[offset++ % pcm.length]);
                    }
                    return size;
                }
            };
        });
    }
}
