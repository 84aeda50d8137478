package com.talbemex.capture.audio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;

/**
 * This class provides helper methods to work with audio services. See the {@link AudioService} for
 * more details.
 */
public class AudioHelper {
  /**
   * Default sample rate, expressed in samples per second.
   */
  public static final int Default_Sample_Rate = 16000;
  /**
   * Default number of channels (mono).
   */
  public static final int Default_Channel_Count = 1;
  /**
   * These report the defaults only and are not read back from the configuration the service
   * settles on.
   */
  private final int sampleRate;
  private final int numChannels;
  private final Context context;
  private AudioService.AudioServiceClientBinder binder;
  private boolean bound;
  private boolean recording;
  /**
   * The copier packages up the returned sound data into a ByteBuffer that will be pushed out to
   * clients.
   */
  private AudioBufferCopier bufferCopier;
  /**
   * The application will register for notifications of sound data.
   */
  private AudioDataListener listener;
  /**
   * Handle the application lifecycle for our sound source.
   */
  private final ServiceConnection connection = new ServiceConnection() {
    // Runs when the service goes away unexpectedly. With bound cleared, the next start() binds
    // again from scratch.
    public void onServiceDisconnected(ComponentName className) {
      recording = false;
      bound = false;
      if (bufferCopier != null) {
        bufferCopier.shutdown();
      }
      bufferCopier = null;
      binder = null;
    }

    // The service's recording thread can outlive a previous binding, so its state decides between
    // a full initialize and just resuming.
    public void onServiceConnected(ComponentName className, IBinder service) {
      binder = (AudioService.AudioServiceClientBinder) service;
      switch (binder.getAudioState()) {
        // Only the default rate is offered, so configure() either picks 16000 or fails. Multiplier
        // 1 sizes the buffer to at least one second of audio.
        case State_UNINITIALIZED: {
          AudioConfiguration params = new AudioConfiguration(Default_Channel_Count, 1);
          params.setSampleRates(new int[]{Default_Sample_Rate});
          params.setSampleRate(Default_Sample_Rate);
          // On failure no copier is created and recording stays false, so no buffers reach the
          // listener.
          if (binder.initialize(params)) {
            recording = true;
            bufferCopier = new AudioBufferCopier(params, AudioHelper.this);
            // The copier is registered before recording starts so the first buffers are not
            // missed.
            binder.addListener(bufferCopier);
            binder.startRecording();
          }
        }
        break;

        // This helper's copier is registered here too, so that it gets the buffers and stop()
        // and release() can end the recording.
        case State_STOPPED:
        case State_INITIALIZED:
          recording = true;
          bufferCopier = new AudioBufferCopier(new AudioConfiguration(Default_Channel_Count, 1), AudioHelper.this);
          binder.addListener(bufferCopier);
          binder.startRecording();
          break;

        // A thread that is already recording, or is mid-transition, needs no action.
        default:
          break;
      }
    }
  };


  /**
   * @return a builder appropriate to create an instance of AudioHelper.
   */
  @NonNull
  public static Builder Builder() {
    return new Builder();
  }

  /**
   * Builds a helper to coordinate audio capture, but does not attempt to bind to the audio service.
   */
  @RequiresPermission(Manifest.permission.RECORD_AUDIO)
  private AudioHelper(@Nullable AudioDataListener listener) {
    this.context = SdkInitProvider.getAppContext();
    this.listener = listener;
    this.sampleRate = Default_Sample_Rate;
    this.numChannels = Default_Channel_Count;
  }

  /**
   * bound takes the result of bindService. If it throws, the error is logged and bound keeps its
   * previous value.
   */
  private void bindService() {
    try {
      Intent intent = new Intent(this.context, AudioService.class);
      bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    } catch (Throwable t) {
      Log.e("AudioHelper", "Error opening audio capture", t);
    }
  }

  /**
   * Below API 23 the permission is granted at install, so no runtime check is needed.
   */
  public static boolean haveAudioPermission() {
    boolean canGrant;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canGrant = SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
    } else {
      canGrant = true;
    }
    return canGrant;
  }

  /**
   * Attempts to start the capture. If the recording service is not yet bound, the helper binds to
   * it; otherwise recording is resumed on the bound service.
   */
  public void start() {
    // The first call only binds. Recording begins later, in onServiceConnected, not before this
    // returns.
    if (!bound) {
      bindService();
    } else {
      if (binder != null && !recording) {
        binder.startRecording();
        recording = true;
      }
    }
  }

  /**
   * Causes the active sound recording to be stopped.  This does not unbind from the service, but
   * rather leaves that in place for a subsequent start() call.  The service thread will not die
   * until {@code release()} is called.
   */
  public void stop() {
    // Does nothing if no connection has been made yet or recording is already stopped.
    if (binder != null && recording) {
      binder.stopRecording();
      recording = false;
    }
  }

  /**
   * Used to release all backing thread resources and unbind from the audio service.
   */
  public void release() {
    // Recording is stopped before unbinding. unbindService does not trigger onServiceDisconnected,
    // so the cleanup below has to be done here. Unbinding also cancels a connection that has not
    // arrived yet, and lets a later start() bind again.
    if (binder != null && recording) {
      stop();
    }
    if (bound) {
      context.unbindService(connection);
      bound = false;
    }
    // This terminates the service thread and clears its listeners, so a later binding finds
    // State_UNINITIALIZED and initializes again.
    if (binder != null) {
      binder.release();
      binder = null;
    }
    if (bufferCopier != null) {
      bufferCopier.shutdown();
      bufferCopier = null;
    }
  }

  /**
   * @return the sample rate
   */
  @SuppressWarnings("unused")
  public int getSampleRate() {
    return sampleRate;
  }

  /**
   * @return the number of channels
   */
  @SuppressWarnings("unused")
  public int getNumChannels() {
    return numChannels;
  }

  /**
   * Give a buffer to the application (used by the {@link AudioBufferCopier} to deliver data).  The
   * application is assumed to handle it immediately in the event that it needs to save the data for
   * some later processing.
   */
  void deliverBuffer(@NonNull ByteBuffer buffer) {
    // The listener is optional. Without one the data is dropped, but the buffer still goes back to
    // the pool.
    if (listener != null) {
      listener.onAudioBuffer(buffer);
    }
  }

  /**
   * Builder for AudioHelper instances.
   */
  public static class Builder {

    private AudioDataListener listener;

    private Builder() {
    }

    /**
     * Sets the listener that will receive the captured audio buffers.
     * @return the builder for additional configuration
     */
    @NonNull
    public Builder setAudioDataListener(@NonNull AudioDataListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Builds an Audio Helper with current settings.
     *
     * @return AudioHelper instance built with current settings.
     */
    @NonNull @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    public AudioHelper build() {
      return new AudioHelper(listener);
    }
  }
}
