/*
 * Runs a native audio watermark detector on its own thread, fed with PCM bytes from the caller.
 * feedAudio copies the input under initLock into direct buffers from a BufferPool and submits each
 * one once it is full. The worker takes buffers through the pool's lease, hands them to
 * nativeReceiveData and releases them. The native side reports detections by calling
 * parseResultString, which stores the result for processAudio in synchronous mode or sends it to
 * the listener otherwise. start must run before feedAudio, and stop joins the worker before it
 * frees the native handle.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.imported.buffer.Buffer;
import com.talbemex.dms.imported.buffer.BufferAllocator;
import com.talbemex.dms.imported.buffer.BufferPool;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.ResultDispatcher;
import com.talbemex.dms.internal.payload.PayloadHolder;
import com.talbemex.dms.internal.stats.Channel;
import com.talbemex.dms.internal.stats.Event;
import com.talbemex.dms.internal.stats.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioNative extends ResultDispatcher
{
	/**
	 * Set only in synchronous mode: feedAudio replaces it with an empty aggregator, and
	 * parseResultString replaces it again on each detection.
	 */
	@Nullable
	private ReaderResult result;

	private final PayloadHolder payloadTracker = new PayloadHolder();

	private final AtomicBoolean resetPending = new AtomicBoolean(false);
	private long nativeHandle;
	@Nullable
	private ResultListener listener;
	/**
	 * Guards nativeHandle, worker, pendingBuffer and the copying in feedAudio, so start, stop and
	 * feedAudio never interleave.
	 */
	private final Object initLock = new Object();
	private final Object waitLock = new Object();
	private BufferPool bufferPool;
	private ProcessingThread worker;
	@Nullable
	private Buffer pendingBuffer;
	private Channel taskHandle;
	private boolean synchronous = false;
	private long sampleCount;
	private final AtomicBoolean idle = new AtomicBoolean(false);

	public AudioNative(@NonNull ResultListener listener) throws UnsatisfiedLinkError, SecurityException
	{
		this.listener = listener;
		System.loadLibrary("AudioWatermark");
	}

	/**
	 * When this is true, detections are kept for processAudio instead of being dispatched; this
	 * constructor sets no listener.
	 */
	public AudioNative(boolean synchronous) throws UnsatisfiedLinkError, SecurityException
	{
		this.synchronous = synchronous;
		System.loadLibrary("AudioWatermark");
	}

	private ReaderResult getResult()
	{
		return result;
	}

	// Called from native code with the detector results as a JSON array
	private void parseResultString(String json)
	{
		// Entries with detect 0 are skipped, and each other entry becomes its own aggregator, so
		// in synchronous mode the last detected entry wins. A JSONException abandons the rest of
		// the array, but entries before it have already been delivered.
		try
		{
			JSONArray root = new JSONArray(json);
			for (int i = 0; i < root.length(); ++i)
			{
				JSONObject object = (JSONObject) root.get(i);
				if (object.getInt("detect") == 0)
					continue;

				String payloadStr = object.getString("cpm_path");
				Payload payload = new Payload(payloadStr);
				ReaderResultAggregator r = new ReaderResultAggregator();
				r.addMetadata(payload, new DataDictionary(), payloadTracker.replacePayload(payload));
				if (synchronous)
					setResult(r);
				else
					dispatchResult(listener, r, BaseReader.ResultType.Audio);
			}
		} catch (JSONException e)
		{
			Log.e("AudioNative", "Invalid JSON data returned from native detector");
		}
	}

	private native long nativeInitialize();

	private native void nativeDeinitialize(long handle);

	private native void nativeReset(long handle);

	private native void nativeReceiveData(long handle, ByteBuffer buffer, int size);

	private native void nativeSetIdle(long handle, int idle);

	private class BufferFactory implements BufferAllocator
	{
		@NonNull
		@Override
		public Buffer newBuffer()
		{
			return new DirectBuffer(1, 2048);
		}
	}

	private class DirectBuffer extends Buffer
	{
		private final ByteBuffer buffer;

		DirectBuffer(int stride, int elements)
		{
			super(stride, elements);
			// Allocated direct so native code can address the memory; with the factory's 1 and
			// 2048 this is 4096 bytes.
			buffer = ByteBuffer.allocateDirect(stride * elements * 2);
		}

		@NonNull
		@Override
		public Object getBuffer()
		{
			return buffer;
		}
	}

	public void start()
	{
		synchronized (initLock)
		{
			// A non-zero handle means the detector is already running, so a repeated start does
			// nothing. If nativeInitialize returns 0, the channel is removed and no worker starts,
			// and feedAudio then logs and drops its input.
			if (nativeHandle == 0L)
			{
				taskHandle = Scheduler.getInstance().createChannel("AudioNative", Scheduler.SourceType.Audio, false, Scheduler.Priority.Realtime);
				sampleCount = 0;
				nativeHandle = nativeInitialize();
				if (nativeHandle == 0L)
				{
					Log.e("AudioNative", "Native code initialization failed");
					Scheduler.getInstance().removeChannel(taskHandle);
					return;
				}

				if (bufferPool == null)
				{
					bufferPool = new BufferPool(156, new BufferFactory());
				}

				worker = new ProcessingThread();
				worker.setPriority(Thread.MAX_PRIORITY);
				worker.start();
			}
		}
	}

	public void stop()
	{
		synchronized (initLock)
		{
			if (nativeHandle != 0L)
			{
				// The worker is joined first, so no native call can still be running when the
				// handle is deinitialized.
				worker.stopAndJoin();
				if (pendingBuffer != null)
				{
					bufferPool.getQueue().submit(pendingBuffer);
				}

				pendingBuffer = null;
				bufferPool.recycle();
				nativeDeinitialize(nativeHandle);
				nativeHandle = 0L;
				Scheduler.getInstance().removeChannel(taskHandle);
			}
		}
	}

	public void reset()
	{
		// Clears only the payload tracker; the native detector is reset only through resetPending
		// in feedBuffer.
		payloadTracker.clearPayload();
	}

	public void feedAudio(@NonNull byte[] input, int size)
	{
		Event eventPush = taskHandle.startEvent(Event.EventState.Buffering, 0);

		synchronized (initLock)
		{
			if (nativeHandle != 0L)
			{
				int offset = 0;
				BufferPool.BufferQueue buffers = bufferPool.getQueue();
				// Cleared before any buffer is submitted, so getResult returns only what the
				// callback sets for this call's audio.
				if (synchronous)
				{
					resetResult();
				}

				// Input is split across buffers. With no pendingBuffer and size 5000, 4096 bytes
				// fill one buffer, which is submitted, and the remaining 904 go into a new
				// pendingBuffer; sampleCount grows by 2048 and then by 452.
				while (size > 0)
				{
					if (pendingBuffer == null)
					{
						pendingBuffer = buffers.obtain();
						if (pendingBuffer != null)
						{
							ByteBuffer byteBuffer = (ByteBuffer) pendingBuffer.getBuffer();
							byteBuffer.clear();
						}
					}
					// Flags resetPending so the worker calls nativeReset before its next buffer,
					// then recycles the pool and retries until obtain returns a buffer.
					while (pendingBuffer == null)
					{
						// We ran out of buffers, the detector is falling behind.
						resetPending.set(true);
						bufferPool.recycle();
						pendingBuffer = buffers.obtain();
					}

					ByteBuffer byteBuffer = (ByteBuffer) pendingBuffer.getBuffer();
					int length = byteBuffer.capacity() - byteBuffer.position();
					if (length > size)
					{
						length = size;
					}

					byteBuffer.put(input, offset, length);
					// If buffer is full push it
					if (byteBuffer.position() == byteBuffer.capacity())
					{
						buffers.submit(pendingBuffer);
						pendingBuffer = null;
					}

					offset += length;
					size -= length;
					sampleCount += length / 2;
				}
				// Bytes left in a partly filled pendingBuffer are not submitted, so they reach the
				// detector only after a later call fills that buffer.
				if (synchronous)
				{
					synchronized (waitLock)
					{
						try
						{
							// In synchronous mode this waits for the worker to process a buffer
							// that is pending or being processed. initLock stays held while
							// waiting.
							if (bufferPool.getLease().peek() != null)
							{
								waitLock.wait();
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				Log.e("AudioNative", "native code is not initialized!");
			}
		}
		taskHandle.endEvent(eventPush);
	}

	@Nullable
	public ReaderResult processAudio(@NonNull byte[] input, int size)
	{
		// In asynchronous mode result is never assigned, so this returns null; in synchronous mode
		// it returns the aggregator that feedAudio reset, or whichever one the callback set later.
		feedAudio(input, size);
		return getResult();
	}

	private long durationMillis(int size)
	{
		// Converts bytes to milliseconds at 32000 bytes per second: a full 4096-byte buffer gives
		// 4096 / 32000 * 1000 = 128 ms.
		return (long) (size / 32000.0F * 1000.0F);
	}

	private void resetResult()
	{
		result = new ReaderResultAggregator();
	}

	private void setResult(ReaderResult result)
	{
		this.result = result;
	}

	private class ProcessingTask implements Runnable
	{
		@Override
		public void run()
		{
			BufferPool.BufferLease lease = bufferPool.getLease();
			// Any exception from feedBuffer also ends the loop, so an interrupt stops the worker
			// whether it is between buffers or inside a call that throws on interrupt.
			while (!Thread.interrupted())
			{
				try
				{
					feedBuffer(lease);
				} catch (Exception e)
				{
					break;
				}
			}
		}
	}

	private class ProcessingThread extends Thread
	{
		ProcessingThread()
		{
			super(new ProcessingTask());
		}

		void stopAndJoin()
		{
			interrupt();
			// join is retried if the calling thread is itself interrupted, so stop never returns
			// while the worker can still use the native handle.
			while (true)
			{
				try
				{
					join();
					break;
				} catch (InterruptedException e)
				{
					// wait until the audio processing task terminates
				}
			}
		}
	}

	private void feedBuffer(BufferPool.BufferLease lease) throws Exception
	{
		try
		{
			Event eventWait = taskHandle.startEvent(Event.EventState.Waiting, 0);

			Buffer buffer = lease.take();
			ByteBuffer byteBuffer = (ByteBuffer) buffer.getBuffer();
			// rewind sets the position to 0 but keeps the limit, which clear left at capacity, so
			// remaining() spans the whole buffer.
			byteBuffer.rewind();
			// compareAndSet reads and clears the flag in one step, so a reset that feedAudio
			// requests meanwhile is not lost.
			if (resetPending.compareAndSet(true, false))
			{
				nativeReset(nativeHandle);
			}

			taskHandle.endEvent(eventWait);

			Event eventRead = taskHandle.startEvent(Event.EventState.Reading, durationMillis(byteBuffer.remaining()));
			nativeSetIdle(nativeHandle, idle.get() ? 1 : 0);
			nativeReceiveData(nativeHandle, byteBuffer, byteBuffer.remaining());
			taskHandle.endEvent(eventRead);

			lease.release(buffer);
		}finally
		{
			// Runs even when take or the native call throws, so a synchronous feedAudio waiting on
			// waitLock is still woken.
			if (synchronous)
			{
				synchronized (waitLock)
				{
					waitLock.notify();
				}
			}
		}
	}

}
