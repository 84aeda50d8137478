package com.talbemex.capture.audio;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * This is the listener that completes the chain.  The AudioHelper must be provided with an instance
 * of this to which buffers will be delivered when they are ready.
 */
public interface AudioDataListener {

  /**
   * When buffers are received from the audio capture portion of the SDK, they are sent to the
   * application via this method.  It is the responsibility of the application to copy the data in
   * this buffer if it is to be used later; the buffer will be reused by the SDK after this method
   * returns.  The buffer's {@code position()} reflects the number of bytes captured in this batch.
   *
   * @param buffer the container for the sound captured by the microphone {@link ByteBuffer}
   */
  void onAudioBuffer(@NonNull ByteBuffer buffer);
}
