/*
 * Recycles direct byte buffers used to copy camera frames: acquire takes a pooled buffer at least
 * as large as requested or creates one, and release returns it. fillFrom copies a frame's planes
 * or raw bytes into the buffer's planes and wraps them in a new ImageData that shares the pooled
 * storage.
 */
package com.talbemex.dms.internal.readers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageBufferPool
{
  private final ConcurrentLinkedQueue<PooledImageBuffer> buffers = new ConcurrentLinkedQueue<>();

  public void clear()
  {
    buffers.clear();
  }

  @Nullable
  public PooledImageBuffer acquire(int capacity)
  {
    PooledImageBuffer retVal;

    // buffers that are too small are dropped from the pool
    do
    {
      retVal = buffers.poll();
    }
    while (retVal != null && retVal.buffer.capacity() < capacity);

    if (retVal == null)
    {
      retVal = new PooledImageBuffer(capacity);
    }

    for (ImagePlane plane : retVal.planes)
    {
      if (plane != null)
      {
        plane.rewind();
      }
    }

    return retVal;
  }

  public void release(@NonNull PooledImageBuffer buffer)
  {
    buffers.add(buffer);
  }

  public class PooledImageBuffer
  {
    @NonNull final ByteBuffer buffer;
    @NonNull final ImagePlane[] planes;

    PooledImageBuffer(int capacity)
    {
      // Plane 0 wraps the direct buffer; planes 1 and 2 are created by fillFrom when a source
      // brings them.
      this.buffer = ByteBuffer.allocateDirect(capacity);
      this.planes = new ImagePlane[3];
      this.planes[0] = new ImagePlane(buffer, 0, 0);
      this.planes[1] = null;
      this.planes[2] = null;
    }

    @Nullable
    public ImageData fillFrom(@NonNull ImageData source)
    {
      ImageData result = null;

      Object obj = source.mImageData;

      // Missing planes are copy-constructed and existing ones copied into; raw bytes are written
      // into the buffer, and any other data type yields null.
      if (obj instanceof ImagePlane[])
      {
        ImagePlane[] srcPlanes = (ImagePlane[])obj;
        for (int i = 0; i < srcPlanes.length; ++i)
        {
          if (this.planes[i] == null)
          {
            this.planes[i] = new ImagePlane(srcPlanes[i]);
          }
          else
          {
            this.planes[i].copy(srcPlanes[i]);
          }
        }
        result = new ImageData(this.planes, source);
      }
      else if (obj instanceof byte[])
      {
        buffer.put((byte[])obj);
        result = new ImageData(this.planes, source);
      }

      return result;
    }

    @NonNull
    public ImagePlane[] getPlanes()
    {
      return planes;
    }

    @NonNull
    public ByteBuffer getBuffer()
    {
      return buffer;
    }
  }
}
