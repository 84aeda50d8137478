package com.talbemex.capture.audio;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An audio buffer listener will receive a call to {@code onBufferReceived()} periodically with
 * small groups of data.  These are not processed immediately, but are copied and forwarded to a
 * thread that hands them off to the {@link AudioHelper}.
 *
 * <p>Buffers are reused, so in general, if the caller wants the data, they will need to make a copy
 * of the provided data before using it, since the backing data structure will be provided to the
 * next call back to {@code onBufferReceived()}.  This class uses a buffer pool strategy to minimize
 * buffer creation and thus garbage collection.</p>
 */
@SuppressWarnings("WeakerAccess")
class AudioBufferCopier implements AudioBufferListener {

  private BufferHandlerThread thread;
  private final AudioHelper helper;
  /**
   * Copy-on-write because the record thread takes buffers out while the handler thread puts them
   * back.
   */
  private final CopyOnWriteArrayList<ByteBuffer> pool;

  /**
   * Construct an audio copier from an audio configuration object.  The audio helper will receive
   * the buffer via {@link AudioHelper#deliverBuffer(ByteBuffer)} after it has been packaged and is
   * ready for delivery to the user
   *
   * @param configuration audio configuration object describing the kind of audio capture we are
   *                      doing
   * @param helper audio helper to receive the finished package of sound bytes
   */
  AudioBufferCopier(AudioConfiguration configuration, AudioHelper helper) {
    super();
    this.helper = helper;
    this.pool = new CopyOnWriteArrayList<>();
    this.thread = new BufferHandlerThread();
    thread.start();
  }

  /**
   * Must retire the backing thread before the object is dereferenced.
   */
  void shutdown() {
    // Safe to call twice. quitSafely lets messages already queued be delivered first, while quit
    // drops them.
    if (thread != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        thread.quitSafely();
      } else {
        thread.quit();
      }
      thread.interrupt();
      thread = null;
    }
  }

  /**
   * This system does not retain the buffer, in favor of a pool of buffers that is used to hold
   * dispatched data buffers.  The pool reuses buffers when possible, to minimize garbage
   * collection.
   *
   * @param buffer a temporary data source, whose data is simply copied
   * @see android.media.AudioRecord#read(ByteBuffer, int)
   */
  @Override
  public void onBufferReceived(ByteBuffer buffer) {
    ByteBuffer b;

    try {
      // An empty pool throws here. That case simply means a new buffer is allocated.
      b = pool.remove(0);
    } catch (ArrayIndexOutOfBoundsException ignored) {
      b = null;
    }
    // A pooled buffer smaller than the incoming one is discarded. Larger pooled buffers are
    // reused.
    if (b != null && b.capacity() < buffer.capacity()) {
      //Size changed
      b = null;
    }
    if (b == null) {
      b = ByteBuffer.allocate(buffer.capacity());
    }
    // The whole capacity is copied into a heap buffer (the source may be direct, with no array),
    // and the position carries over the count of valid bytes.
    ByteBuffer source = buffer.duplicate();
    source.clear();
    b.clear();
    b.put(source);
    b.position(buffer.position());
    thread.enqueue(b);
  }

  /**
   * Delivers copied buffers to the helper on its own looper.
   *
   * <p>The idea is to properly manage the buffer pool so that buffers get recycled.
   */
  private class BufferHandlerThread extends HandlerThread {

    private boolean ready = false;
    private Handler handler;

    BufferHandlerThread() {
      super("handler");
    }

    @Override
    protected void onLooperPrepared() {
      super.onLooperPrepared();
      handler = new Handler(getLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
          // Message code 1 is the only kind enqueue() sends.
          if (msg.what == 1) {
            //Send data to the AudioHelper class, which is responsible for delivering it to the
            //user.
            ByteBuffer b = (ByteBuffer) msg.obj;
            // The buffer goes back to the pool as soon as the listener returns, so the listener
            // has to copy anything it keeps.
            helper.deliverBuffer(b);
            //Now return the buffer to the pool, so that its insides can be reused
            pool.add(b);
          } else {
            super.handleMessage(msg);
          }
        }
      };
      this.ready = true;
    }

    /**
     * Until the looper is prepared there is no handler. The data is dropped and the buffer is just
     * returned to the pool.
     */
    void enqueue(ByteBuffer b) {
      if (ready) {
        handler.obtainMessage(1, b).sendToTarget();
      } else {
        pool.add(b);
      }
    }
  }
}
