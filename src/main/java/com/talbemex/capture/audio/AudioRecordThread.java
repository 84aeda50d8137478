package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * This thread, run by the {@link AudioService}, reads {@link android.media.AudioRecord} data into
 * a {@link ByteBuffer} which is passed to the registered {@link AudioBufferListener}s.
 */
class AudioRecordThread extends Thread {

  private final AudioConfiguration config;
  private AudioRecord audioRecord;
  private volatile boolean quitRequested;
  /**
   * Volatile because requestStart, requestStop and terminate write it from binder callers while
   * the loop reads it.
   */
  private volatile AudioService.AudioState state = AudioService.AudioState.State_UNINITIALIZED;
  private final List<AudioBufferListener> listeners;

  /**
   * Convenience method to pause the thread.
   *
   * @param millis length of time to sleep in milliseconds.
   */
  private void sleepMillis(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignore) {
    }
  }

  /**
   * Sets the current state.
   *
   * @param state state to set the run loop to execute on next iterations.
   */
  private void setState(AudioService.AudioState state) {
    this.state = state;
  }

  /**
   * Creates a new thread object for handling recording and passing of data.
   *
   * @param config information about desired audio configuration.
   * @param listeners the list of data listener objects.
   */
  public AudioRecordThread(AudioConfiguration config,
      List<AudioBufferListener> listeners) {
    super();
    this.config = config;
    this.setState(AudioService.AudioState.State_INITIALIZED);
    this.listeners = listeners;
    this.quitRequested = false;
  }

  /**
   * Accesses the current state the thread is on.
   *
   * @return the {@link AudioService.AudioState} of the thread.
   */
  public AudioService.AudioState getAudioState() {
    return state;
  }

  /**
   * Requests that the thread state becomes {@link AudioService.AudioState#State_RECORD}.
   */
  @SuppressWarnings("ConstantConditions") public void requestStart() {
    // Other states are ignored, so calling start again while recording has no effect.
    AudioService.AudioState state = getAudioState();
    if (state == AudioService.AudioState.State_STOPPED
        || state == AudioService.AudioState.State_INITIALIZED) {
      this.setState(AudioService.AudioState.State_RECORD);
    }
  }

  /**
   * Requests that the thread state becomes {@link AudioService.AudioState#State_STOP}.
   */
  public void requestStop() {
    // Stop applies from RECORDING, and from RESET, whose loop then builds no new recorder. A
    // RECORD request the loop has not yet acted on is not cancelled.
    AudioService.AudioState state = getAudioState();
    if (state == AudioService.AudioState.State_RECORDING
        || state == AudioService.AudioState.State_RESET) {
      this.setState(AudioService.AudioState.State_STOP);
    }
  }

  /**
   * quitRequested ends the loop, and interrupt cuts short any sleep in progress. The recorder is
   * released once the loop has ended, so no read is using it. An IllegalStateException from
   * stopping an AudioRecord that never started is ignored.
   */
  public void terminate() {
    setState(AudioService.AudioState.State_UNINITIALIZED);
    try {
      quitRequested = true;
      interrupt();
      join();
      if (audioRecord != null) {
        audioRecord.stop();
        audioRecord.release();
      }
    } catch (IllegalStateException | InterruptedException iaee) {
    }
  }

  @Override public void run() {
    super.run();
    loop.run();
  }

  /**
   * This loop runs the audio thread, using the current state member variable to determine which
   * portion of the cycle it should be running.
   */
  private final Runnable loop = new Runnable() {
    @Override public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
      Thread.currentThread().setName("AudioServiceThread");

      // One buffer is allocated once and reused for every read, so listeners must copy its
      // contents before returning.
      int notificationSize = config.getNotificationSize();
      ByteBuffer buffer = ByteBuffer.allocateDirect(notificationSize);
      while (!quitRequested && !Thread.interrupted()) {

        switch (getAudioState()) {
          case State_UNINITIALIZED:
            //Nothing to do in this state
            break;

          case State_INITIALIZED:
          case State_STOPPED:
            //Sleep, or we'll burn up the CPU
            sleepMillis(200);
            break;

          case State_RECORD:
            // The first pass only creates the AudioRecord and breaks, and the next pass starts it.
            // If creation fails, the field stays null and creation is retried on the following
            // pass.
            if (audioRecord == null) {
              audioRecord =
                  new AudioRecord(MediaRecorder.AudioSource.MIC, config.getSampleRate(),
                      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                      config.getBufferSize());
              if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord = null;
              }
              break;
            }

            try {
              audioRecord.startRecording();
            } catch (IllegalStateException e) {
              Log.e("AudioServiceThread", "Couldn't get AudioRecord instance", e);
              break;
            }

            setState(AudioService.AudioState.State_RECORDING);
            break;

          case State_RECORDING:
            //Read out the sound record buffer to the listeners
            buffer.clear();
            int result = audioRecord.read(buffer, notificationSize);
            // A negative result is an error code. Zero while the recorder reports stopped means
            // capture has ended. Both cases go to RESET to rebuild the recorder.
            if (result < 0
                || (result == 0 && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)) {
              setState(AudioService.AudioState.State_RESET);
              break;
            }

            //The buffer's position marks the number of bytes read
            buffer.position(result);

            // Holding the list's lock makes binder add/remove calls wait until this delivery
            // finishes.
            synchronized(listeners) {
              for (AudioBufferListener l : listeners) {
                l.onBufferReceived(buffer);
              }
            }

            break;

          case State_STOP:
            try {
              // After a RESET the recorder is already stopped and released.
              if (audioRecord != null) {
                audioRecord.stop();
              }
            } catch (IllegalStateException e) {
              setState(AudioService.AudioState.State_UNINITIALIZED);
              break;
            }
            setState(AudioService.AudioState.State_STOPPED);
            break;

          // The recorder is released and dropped. After a 250 ms pause the state returns to
          // RECORD, which builds a new recorder, unless the state has become STOP by then.
          case State_RESET:
            try {
              audioRecord.stop();
            } catch (IllegalStateException e) {
              setState(AudioService.AudioState.State_UNINITIALIZED);
              audioRecord.release();
              audioRecord = null;
              break;
            }
            audioRecord.release();
            audioRecord = null; // request for recreation in the next loop

            sleepMillis(250);
            if (getAudioState() != AudioService.AudioState.State_STOP) {
              setState(AudioService.AudioState.State_RECORD);
            }
            break;

          default:
            break;
        }
      }
      // Reported once the loop exits, whether through terminate() or an interrupt.
      AudioRecordThread.this.setState(AudioService.AudioState.State_DESTROYED);
    }
  };
}
