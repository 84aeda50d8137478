/*
 * Single-callback contract for recorded audio; a listener that keeps the data must copy it before
 * returning.
 */
package com.talbemex.capture.audio;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * An audio buffer listener: receives each buffer the recording thread reads. The buffer is reused
 * after the call returns.
 */
public interface AudioBufferListener {

    void onBufferReceived(@NonNull ByteBuffer buffer);
}
