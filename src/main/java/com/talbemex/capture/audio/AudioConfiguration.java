package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * This class represents the desired characteristics in the audio stream's configuration.
 */
class AudioConfiguration {

  /**
   * Rates are tried in this order and the first one the device accepts wins, so 16000 is
   * preferred.
   */
  private static final int[] SUPPORTED_SAMPLE_RATES =
      new int[] { 16000, 8000, 11025, 22050, 44100, 48000};

  private final int channels;
  private int[] sampleRates;
  /**
   * Stays 0 until configure() succeeds, unless it is overridden by setSampleRate.
   */
  private int sampleRate = 0;
  private int minBufferSize = 0;
  private int bufferSize;
  private int notificationSize;
  private final int multiplier;

  /**
   * Establishes defaults
   *
   * @param channels number of channels; 1 selects mono, anything else stereo.
   * @param multiplier factor applied to the sample rate to size the recording buffer.
   */
  public AudioConfiguration(int channels, int multiplier) {
    this.channels = channels;
    sampleRates = SUPPORTED_SAMPLE_RATES;
    this.multiplier = multiplier;
  }

  /**
   * Overrides the built in list of sample rates to try.
   *
   * @param sampleRates new list of sample rates to try
   */
  @SuppressWarnings("unused")
  public void setSampleRates(int[] sampleRates) {
    this.sampleRates = sampleRates;
  }

  /**
   * Override sample rate for recording
   * @param sampleRate sample rate to be used for recording
   */
  @SuppressWarnings("unused")
  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  /**
   * Applies configuration to the internal values based on the currently configured list of possible
   * sampling rates.
   *
   * @return true if configuration succeeded, false otherwise.
   */
  boolean configure() {
    int format =
        (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    // AudioRecord.ERROR ends the whole search. ERROR_BAD_VALUE only rejects this rate, so the next
    // one is tried. An empty list returns false.
    for (int rate : sampleRates) {
      int result = AudioRecord.getMinBufferSize(rate, format, AudioFormat.ENCODING_PCM_16BIT);
      if (result == AudioRecord.ERROR) {
        Log.e("AudioConfiguration", "Call to getMinBufferSize failed");
        return false;
      }

      if (result != AudioRecord.ERROR_BAD_VALUE) {
        minBufferSize = result;
        sampleRate = rate;

        // The buffer holds at least multiplier seconds of 16-bit audio. For example, 16000 Hz × 2
        // bytes × 1 = 32000 bytes, unless the device minimum is larger.
        bufferSize = (minBufferSize < (sampleRate * 2 * multiplier))
            ? sampleRate * 2 * multiplier
            : minBufferSize;

        // Set notification every 1/8 of a buffer
        float notificationPeriodInSeconds = 0.125F; //Change this to adjust delivery speed
        // With multiplier 1 or more the second branch applies, giving one eighth of the buffer:
        // 32000 → 4000 bytes, or 2000 samples, or 125 ms at 16 kHz mono.
        notificationSize = (notificationPeriodInSeconds > multiplier)
            ? multiplier
            : (int) (bufferSize * notificationPeriodInSeconds);

        return true;
      }
    }

    return false;
  }

  /**
   * Passes along the chosen sample rate for the stream to the caller.
   *
   * @return sample rate used for audio recording
   */
  @SuppressWarnings("WeakerAccess")
  public int getSampleRate() {
    return sampleRate;
  }

  /**
   * Passes along the chosen buffer size for the stream to the caller.
   *
   * @return the buffer size for recording sound
   */
  @SuppressWarnings("WeakerAccess")
  public int getBufferSize() {
    return bufferSize;
  }

  /**
   * Passes along the chosen notification size for the stream to the caller.
   *
   * @return the number of bytes read per notification
   */
  @SuppressWarnings("WeakerAccess")
  public int getNotificationSize() {
    return notificationSize;
  }
}
