package com.talbemex.capture.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides communication with the underlying service, which operates the {@link
 * AudioRecordThread}.
 */
public class AudioService extends Service {

  /**
   * Synchronized because binder calls add and remove entries on the caller's thread while
   * AudioRecordThread iterates under the list's lock.
   */
  private final List<AudioBufferListener> listeners;
  private AudioRecordThread recordingThread;
  private AudioConfiguration audioConfig;
  private final IBinder binder;

  /**
   * RECORD, STOP and RESET are requests that the record loop acts on. The others are states the
   * loop rests in.
   */
  enum AudioState {
    State_UNINITIALIZED,
    State_INITIALIZED,
    State_RECORD,
    State_RECORDING,
    State_STOP,
    State_STOPPED,
    State_RESET,
    State_DESTROY,
    State_DESTROYED
  }

  public AudioService() {
    listeners = Collections.synchronizedList(new ArrayList<AudioBufferListener>());
    binder = new AudioServiceClientBinder();
  }

  /**
   * The new thread shares this service's listener list, so listeners registered earlier keep
   * receiving data.
   */
  private void startRecordingThread() {
    recordingThread = new AudioRecordThread(audioConfig, listeners);
    recordingThread.start();
  }

  /**
   * Binds to the audio service and returns an object to interact with it.
   *
   * @return an {@link AudioServiceClientBinder}.
   */
  @NonNull
  @Override
  public IBinder onBind(@NonNull Intent intent) {
    return binder;
  }

  /**
   * A service destroyed without release() still ends its recording thread.
   */
  @Override
  public void onDestroy() {
    ((AudioServiceClientBinder) binder).release();
    super.onDestroy();
  }

  /**
   * Binder implementation. This object is used to receive commands from the client.
   */
  public class AudioServiceClientBinder extends Binder {
    final AudioService service;

    public AudioServiceClientBinder() {
      super();
      this.service = AudioService.this;
    }

    /**
     * Returns the state of the {@link AudioRecordThread}.
     *
     * @return the current state of the service.
     */
    @NonNull
    public AudioState getAudioState() {
      // With no thread the state reads as UNINITIALIZED, which makes a connecting helper run
      // initialize().
      if (service.recordingThread != null) {
        return service.recordingThread.getAudioState();
      }
      return AudioState.State_UNINITIALIZED;
    }

    /**
     * Initializes the processing thread and sets the state to {@link AudioState#State_INITIALIZED}.
     *
     * @param config the configuration information.
     * @return TRUE when successfully initialized or FALSE otherwise.
     */
    public boolean initialize(@NonNull AudioConfiguration config) {
      boolean init = false;
      // On failure no thread is started and the previous audioConfig is kept.
      if (config.configure()) {
        init = true;
        service.audioConfig = config;
        service.startRecordingThread();
      }
      return init;
    }

    /**
     * Sets the state for the {@link AudioRecordThread} to {@link AudioState#State_RECORD}.
     */
    public void startRecording() {
      // After release() the thread is null, so a new one is built from the last stored
      // audioConfig.
      if (service.recordingThread == null) {
        service.startRecordingThread();
      }
      // This only takes effect from STOPPED or INITIALIZED.
      service.recordingThread.requestStart();
    }

    /**
     * Sets the state for the {@link AudioRecordThread} to {@link AudioState#State_STOP}.
     */
    public void stopRecording() {
      if (service.recordingThread != null) {
        service.recordingThread.requestStop();
      }
    }

    /**
     * Listeners are cleared so a later thread does not feed copiers left over from a previous
     * helper.
     */
    public void release() {
      if (service.recordingThread != null) {
        service.recordingThread.terminate();
        service.recordingThread = null;
      }
      service.listeners.clear();
    }

    /**
     * Adds an {@link AudioBufferListener} to the {@link List}, which receives notification
     * when data is available for processing.
     *
     * @param listener the data listener.
     */
    public void addListener(@NonNull AudioBufferListener listener) {
      service.listeners.add(listener);
    }

    /**
     * Requests removal of an {@link AudioBufferListener} from the {@link List}, which
     * receives notification when data is available for processing.
     *
     * @param listener the data listener.
     */
    public void removeListener(@NonNull AudioBufferListener listener) {
      service.listeners.remove(listener);
    }
  }
}
