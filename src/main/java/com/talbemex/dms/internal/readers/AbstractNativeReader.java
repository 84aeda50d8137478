/*
 * Base for readers that pass camera frames to a native decoder through the abstract decodeFrame,
 * either on the caller's thread or on one background worker thread. start registers a scheduler
 * channel and, in async mode, creates the permit semaphore and the worker; stop removes the
 * channel and stops the worker, so start must come before async reads. In async mode the worker
 * holds at most one pending frame and drops extra ones, and each processed or dropped frame
 * releases the completion semaphore set through setCompletionSemaphore. Subclasses use the region,
 * orientation and focus helpers to crop frames and skip reads.
 */
package com.talbemex.dms.internal.readers;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Trace;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.payload.PayloadHolder;
import com.talbemex.dms.internal.stats.Channel;
import com.talbemex.dms.internal.stats.Scheduler;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.Semaphore;

public abstract class AbstractNativeReader
{
  @Nullable
  protected Channel decoderHandle;
  protected int symbologyMask;
  protected long nativeHandle;
  private final BaseReader.ImageSymbology[] symbologies;

  protected RectF region;
  private int orientation;
  protected boolean orientationSet;

  private final String readerName;
  private final boolean asyncMode;
  private final Scheduler.SourceType sourceType;
  private final Scheduler.Priority priority;

  protected final PayloadHolder payloadBuffer;
  protected final DataDictionary dataDictionary;

  private Semaphore readPermits;
  protected long frameTimestamp;
  protected long lastReadTime;

  private boolean readEnabled;

  private Thread readThread;

  protected boolean optionSevenSet;
  private ReaderThread asyncRunner;
  private boolean focusCheckEnabled;

  public AbstractNativeReader(@NonNull String readerName, @NonNull Scheduler.SourceType sourceType, int symbology, @Nullable ReaderOptions readerOptions, @NonNull Scheduler.Priority priority, @NonNull BaseReader.ImageSymbology[] symbologies, boolean asyncMode) throws UnsatisfiedLinkError, SecurityException
  {
    this.readEnabled = true;
    this.dataDictionary = new DataDictionary();
    this.readThread = null;
    this.asyncRunner = null;
    this.orientationSet = false;
    this.orientation = 0;

    this.readerName = readerName;
    this.sourceType = sourceType;
    this.symbologyMask = symbology;
    this.payloadBuffer = new PayloadHolder();
    this.priority = priority;
    this.asyncMode = asyncMode;
    this.symbologies = symbologies;

    // Region is normalised to [0, 1] on both axes; the default covers the whole frame.
    this.region = new RectF(0f, 0f, 1f, 1f);
    // Each flag is true only when the named option holds the value "1".
    this.optionSevenSet = ReaderOptions.isOptionSet(readerOptions, "OptionEntry7", "1");
    this.focusCheckEnabled = ReaderOptions.isOptionSet(readerOptions, "OptionEntry9", "1");
  }

  private void beginTrace(String section)
  {
    // Trace is only available from API 18
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      Trace.beginSection(section);
    }
  }

  private void endTrace()
  {
    // Trace is only available from API 18
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      Trace.endSection();
    }
  }

  public void readFrame(@NonNull ReaderResultAggregator aggregator, @NonNull ImageData imageData, int frameId)
  {
    // The worker exists only between start and stop, so before start or after stop frames are
    // decoded synchronously even in async mode.
    if (asyncMode && asyncRunner != null)
    {
      asyncRunner.queueFrame(aggregator, imageData, frameId);
    }
    else
    {
      beginTrace(readerName + " sync read");
      // The synchronous path passes the frame's bitmap flag as pixelBuffer, whereas the worker
      // always passes false.
      decodeFrame(aggregator, imageData, frameId, imageData.mIsBitmap);
      endTrace();
    }
  }

  protected abstract void decodeFrame(@NonNull ReaderResultAggregator aggregator, @NonNull ImageData imageData, int frameId, boolean pixelBuffer);

  /**
   * Maps a capture format to the native image type code, for example ARGB8888 to 4; any other
   * format is logged and raises InvalidParameterException instead of returning a value.
   */
  protected int nativeImageType(@NonNull HelperCaptureFormat helperCaptureFormat)
  {
    int nativeValue = 0;
    switch (helperCaptureFormat)
    {
      case YUV420:
        nativeValue = 1;
        break;
      case ARGB8888:
        nativeValue = 4;
        break;
      case YUV420P:
        nativeValue = 5;
        break;
      case SENSOR_RAW:
        nativeValue = 6;
        break;
      default:
        String errorMessage = "Invalid parameter (imageType) passed to readMark";
        Log.e("BaseNativeReader", errorMessage);
        throw new InvalidParameterException(errorMessage);
    }
    return nativeValue;
  }

  /**
   * Each symbology folds its bits into the accumulator, and the AND keeps only requested bits that
   * are also supported; an empty symbology array leaves the mask at 0.
   */
  protected void computeSymbologyMask()
  {
    int supportedSymbologies = 0;
    for (BaseReader.ImageSymbology symbology : this.symbologies)
    {
      supportedSymbologies = symbology.addSymbology(supportedSymbologies);
    }
    this.symbologyMask = this.symbologyMask & supportedSymbologies;
  }

  @CallSuper
  public void start(long captureTimestampMillis) throws ReaderException
  {
    this.frameTimestamp = captureTimestampMillis;
    // The channel is created with the current enabled state, so a setEnabled call made before
    // start carries over.
    this.decoderHandle = Scheduler.getInstance().createChannel(this.readerName, this.sourceType, this.readEnabled, this.priority);

    if (this.asyncMode)
    {
      // Zero initial permits make the worker block in acquire until queueFrame releases one.
      this.readPermits = new Semaphore(0);
      this.asyncRunner = new ReaderThread();
      this.readThread = new Thread(this.asyncRunner);
      this.readThread.start();
    }
  }

  @CallSuper
  public void stop()
  {
    if (this.decoderHandle != null)
    {
      Scheduler.getInstance().removeChannel(this.decoderHandle);
    }

    if (this.asyncRunner != null)
    {
      // The worker is interrupted and joined for up to one second; clearing the references makes
      // readFrame fall back to synchronous decoding.
      this.asyncRunner.stop();
      this.asyncRunner = null;
      this.readThread = null;
    }
  }

  /**
   * Without a camera wrapper the orientation keeps its previous value (0 at first), yet
   * orientationSet still becomes true.
   */
  protected void readCameraOrientation()
  {
    final CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
    if (cameraWrapper != null)
    {
      orientation = cameraWrapper.getOrientation();
    }
    orientationSet = true;
  }

  public void onCameraReady()
  {
    // default no op
  }

  private class PendingFrame
  {
    final ReaderResultAggregator aggregator;
    final ImageData data;
    final int frameId;

    PendingFrame(ReaderResultAggregator aggregator, ImageData data, int frameId)
    {
      this.aggregator = aggregator;
      this.data = data;
      this.frameId = frameId;
    }
  }

  public void clearPayload()
  {
    payloadBuffer.clearPayload();
  }

  public void setEnabled(boolean enabled)
  {
    // The flag is kept so a channel created later in start gets the same state; an existing
    // channel is updated directly.
    readEnabled = enabled;
    if (decoderHandle != null)
    {
      decoderHandle.setScheduled(readEnabled);
    }
  }

  public void setDetectionType(@NonNull BaseReader.ImageDetectionType type)
  {
    // no op
  }

  /**
   * Takes effect only when the async worker exists, so it must be called after start.
   */
  public void setCompletionSemaphore(@NonNull Semaphore semaphore)
  {
    if (asyncRunner != null)
    {
      asyncRunner.setDoneSignal(semaphore);
    }
  }

  @CallSuper
  public void setRegion(@NonNull RectF region)
  {
    this.region = region;
  }

  /**
   * For orientations 90 and 270 the helpers swap the region's axes: with region (0.1, 0.2, 0.5,
   * 0.6), orientation 90 and a 1000x800 frame, left is 0.2*1000 = 200, top is (1-0.5)*800 = 400,
   * width is 0.4*1000 = 400. Any other orientation, including 180, uses the region as is.
   */
  protected int scaledLeft(int width)
  {
    float scaledLeft = (orientation == 90 || orientation == 270) ? region.top : region.left;
    return Math.round(scaledLeft * width);
  }

  protected int scaledTop(int height)
  {
    float scaledTop = (orientation == 90 || orientation == 270) ? 1f - region.right : region.top;
    return Math.round(scaledTop * height);
  }

  protected int scaledWidth(int width)
  {
    float scaledWidth = (orientation == 90 || orientation == 270) ? region.height() : region.width();
    return Math.round(scaledWidth * width);
  }

  protected int scaledHeight(int height)
  {
    float scaledHeight = (orientation == 90 || orientation == 270) ? region.width() : region.height();
    return Math.round(scaledHeight * height);
  }

  /**
   * Returns false when the channel refuses the read or, with the focus check on, while the camera
   * is focusing; focusReady turns false only in the focusing case, and the camera is not queried
   * once the channel has refused.
   */
  protected boolean isFocusReady()
  {
    boolean ready = true;
    boolean focusReady = true;

    if (decoderHandle != null)
    {
      ready = decoderHandle.shouldRead();
    }
    if (ready && focusCheckEnabled)
    {
      final CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
      if (cameraWrapper != null)
      {
        ready = !cameraWrapper.isFocusing();
        focusReady = ready;
      }
    }

    // the drop is recorded together with the focus state
    if (!ready && decoderHandle != null)
    {
      decoderHandle.recordDrop(frameTimestamp, focusReady);
    }

    return ready;
  }

  /**
   * Bounds are half-open, [0, width) by [0, height); an empty list returns false.
   */
  protected boolean anyPointInBounds(int width, int height, @NonNull List<Point> points)
  {
    boolean pointInBounds = false;
    for (Point p : points)
    {
      if (p.x >= 0 && p.x < width && p.y >= 0 && p.y < height)
      {
        pointInBounds = true;
        break;
      }
    }
    return pointInBounds;
  }

  /**
   * Background worker that decodes one queued frame at a time and signals completion after each.
   */
  private class ReaderThread implements Runnable
  {
    private Semaphore doneSignal;
    private PendingFrame pendingFrame;
    private boolean stopRequested;

    private ReaderThread()
    {
    }

    void setDoneSignal(Semaphore signal)
    {
      this.doneSignal = signal;
    }

    void queueFrame(ReaderResultAggregator aggregator, ImageData imageData, int frameId)
    {
      // A free slot stores the frame and releases one permit to wake the worker; a busy slot drops
      // the frame, records it and releases the completion signal at once so the caller does not
      // wait.
      if (this.pendingFrame == null)
      {
        this.pendingFrame = new PendingFrame(aggregator, imageData, frameId);
        readPermits.release();
      }
      else
      {
        if (decoderHandle != null)
        {
          decoderHandle.recordDropAndCount(frameTimestamp, true);
        }
        this.doneSignal.release();
      }
    }

    void stop()
    {
      // The flag is set before the interrupt so that an acquire broken by the interrupt ends the
      // loop on its next check.
      this.stopRequested = true;
      readThread.interrupt();
      try
      {
        readThread.join(1000);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }

    @Override public void run()
    {
      while (!this.stopRequested)
      {
        try
        {
          // Blocks until a frame is queued; clearing pendingFrame afterwards lets queueFrame
          // accept the next one, and the finally block releases the completion signal on every
          // pass, including after an interrupt.
          readPermits.acquire();
          beginTrace(readerName + " async read");
          AbstractNativeReader.this.decodeFrame(pendingFrame.aggregator, pendingFrame.data, pendingFrame.frameId, false);
          endTrace();
          pendingFrame = null;
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
          doneSignal.release();
        }
      }
    }
  }
}
