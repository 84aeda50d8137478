/*
 * Keeps the last payload read and decides whether a newly read payload should count as new. Audio
 * payloads count as new whenever their content differs. Other payloads are held back while the
 * same content repeats within the timeout, and each repeat extends that window.
 */
package com.talbemex.dis.utils;

import android.support.annotation.NonNull;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

public class PayloadEntry {

  private final Payload payload;
  private long lastSeenMillis;
  private final long timeoutMillis;

  public PayloadEntry(@NonNull final Payload payload) {
    this.payload = payload;
    lastSeenMillis = System.currentTimeMillis();
    timeoutMillis = 3000; // 3 seconds
  }

  public PayloadEntry(@NonNull final Payload payload, final long timeout) {
    this.payload = payload;
    lastSeenMillis = System.currentTimeMillis();
    timeoutMillis = timeout;
  }

  public boolean isNewPayload(@NonNull final Payload entry) {

    boolean newPayload;
    final boolean audio = (payload.getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex);
    final boolean sameContent = payload.getPayloadString().equals(entry.getPayloadString());

    if (audio) {
      newPayload = !sameContent;
    } else {
      // A zero timeout turns this suppression off. With 3000 ms, a repeat after 2500 ms is
      // suppressed and resets the clock, so steady repeats stay suppressed.
      if (sameContent &&
          (timeoutMillis != 0) &&
          ((System.currentTimeMillis() - lastSeenMillis) < timeoutMillis)) {
        newPayload = false;
        lastSeenMillis = System.currentTimeMillis();
      } else {
        newPayload = true;
      }
    }
    return newPayload;
  }
}
