/*
 * Native barcode reader for camera frames, built on AbstractNativeReader. The constructor reads
 * the reader options and ends with start(16L), which creates the native handle from the symbology
 * mask and applies those options. decodeFrame passes each focused frame's luminance plane to
 * nativeReadImage, and reportBarcode parses the JSON it returns through BarcodeResult and adds the
 * first barcode, with its read region, to the aggregator. stop frees the native handle after the
 * base class stops.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.readers.AbstractNativeReader;
import com.talbemex.dms.internal.stats.Event;
import com.talbemex.dms.internal.stats.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

public class ReaderBarcode extends AbstractNativeReader
{
	/**
	 * The symbologies this reader handles; passed to the base class and checked by supportsMask.
	 */
	private static final BaseReader.ImageSymbology[] SYMBOLOGIES = {BaseReader.ImageSymbology.Image_1D_UPCA, BaseReader.ImageSymbology.Image_1D_UPCE, BaseReader.ImageSymbology.Image_1D_EAN13,
			BaseReader.ImageSymbology.Image_1D_EAN8, BaseReader.ImageSymbology.Image_1D_Code39, BaseReader.ImageSymbology.Image_1D_Code128, BaseReader.ImageSymbology.Image_1D_DataBar,
			BaseReader.ImageSymbology.Image_1D_DataBar_Expanded, BaseReader.ImageSymbology.Image_QRCode, BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14, BaseReader.ImageSymbology.Image_1D_ITF_Variable};

	private int invertedReadInterval;
	private boolean optionEntry;
	/**
	 * Frame size and crop offsets from the latest decodeFrame, used by reportBarcode to shift
	 * points and to test them against the frame.
	 */
	private int regionWidth;
	private int regionHeight;
	private int offsetX;
	private int offsetY;

	public ReaderBarcode(int symbologyMask, @Nullable ReaderOptions options, boolean synchronous) throws UnsatisfiedLinkError, SecurityException, ReaderException
	{
		super("Barcode", Scheduler.SourceType.Barcode, symbologyMask, options, Scheduler.Priority.Medium, SYMBOLOGIES, synchronous);

		computeSymbologyMask();

		System.loadLibrary("ImageBarcode");
		optionEntry = true;

		// A value that Integer.valueOf rejects, such as "abc", leaves the interval at 0; a value
		// of "3" sets it to 3.
		invertedReadInterval = 0;
		if (options != null)
		{
			String invertedReadIntervalString = options.getValue("InvertedReadInterval");
			if (invertedReadIntervalString != null)
			{
				Integer value = null;
				try
				{
					value = Integer.valueOf(invertedReadIntervalString);
				} catch (NumberFormatException e)
				{
					// don't care
				}
				if (value != null)
					invertedReadInterval = value;
			}
		}
		// optionEntry is false only when isOptionSet reports OptionEntry1 as "0".
		optionEntry = !ReaderOptions.isOptionSet(options, "OptionEntry1", "0");

		offsetX = offsetY = 0;

		// Called last because start hands invertedReadInterval and optionEntry to
		// nativeSetOptions, so both must already be set.
		start(16L);
	}

	public static boolean supportsMask(int mask)
	{
		for (BaseReader.ImageSymbology symbology : SYMBOLOGIES)
		{
			if (symbology.withinMask(mask))
			{
				return true;
			}
		}

		return false;
	}

	private void reportBarcode(String barcodeJson, ReaderResultAggregator result)
	{
		// A null string, from a frame that had no direct luminance plane or an invalid format,
		// reports nothing. Only the first barcode and the first location of a successful parse are
		// used.
		if (barcodeJson != null)
		{
			BarcodeResult barcodeResult = new BarcodeResult();
			if (barcodeResult.parse(barcodeJson) && barcodeResult.hasBarcodes())
			{
				BarcodeLocation location = barcodeResult.getFirstLocation();
				Barcode barcode = barcodeResult.getFirstBarcode();
				if (barcode != null)
				{
					PayloadExtractor payloadExtractor = new PayloadExtractor(barcode);
					String payloadString = payloadExtractor.getPayload();
					Payload payload = new Payload(payloadString);
					dataDictionary.setValue("Decode_Barcode", payload.getPayloadString());
					if (location != null)
					{
						List<Point> points = location.getPoints();
						// Points are shifted in place by the same offsets passed to
						// nativeReadImage. ReadRegion is set only if anyPointInBounds finds a
						// point inside regionWidth by regionHeight.
						if (offsetX != 0 || offsetY != 0)
						{
							for (Point p : points)
							{
								p.offset(offsetX, offsetY);
							}
						}
						if (anyPointInBounds(regionWidth, regionHeight, points))
							dataDictionary.setValue("ReadRegion", points);
					}
					// decodeFrame clears dataDictionary at the start of every frame, so the result
					// is given copy() rather than the shared dictionary.
					result.addMetadata(payload, dataDictionary.copy(), payloadBuffer.replacePayload(payload));
				}
			}
		}
	}

	private native long nativeInitialize(int symbolMask);

	private native void nativeSetOptions(long handle, int invertedReadInterval, boolean optionEntry);

	private native void nativeUninitialize(long handle);

	// return value is JSON string
	private native String nativeReadImage(long handle, Object image, int width, int height, int rowBytes, int offsetX, int offsetY, int scaledWidth, int scaledHeight, int nativeImageType, int frameNumber);

	@Override
	public void start(long index) throws ReaderException
	{
		super.start(index);
		// The handle is built from the mask set by computeSymbologyMask, and then the
		// constructor's options are applied to it.
		nativeHandle = nativeInitialize(symbologyMask);
		nativeSetOptions(nativeHandle, invertedReadInterval, optionEntry);
	}

	@Override
	public void stop()
	{
		super.stop();
		nativeUninitialize(nativeHandle);
		nativeHandle = 0L;
	}

	@Override
	protected void decodeFrame(@NonNull ReaderResultAggregator result, @NonNull ImageData imageData, int frameNumber, boolean invalidateFocus)
	{
		if (!orientationSet)
		{
			readCameraOrientation();
		}

		// Cleared before the early return, so a skipped frame carries no values over from the
		// previous frame.
		dataDictionary.clear();

		// Raw sensor images are not read here
		if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW)
		{
			return;
		}

		// A read is attempted only when focus is ready or invalidateFocus is set, and symbologies
		// are added to the result only for reads that are attempted.
		if (isFocusReady() || invalidateFocus)
		{
			result.addSymbologies(symbologyMask);

			Event readEvent = decoderHandle.startEvent(Event.EventState.Reading, frameTimestamp);

			regionWidth = imageData.mWidth;
			regionHeight = imageData.mHeight;
			offsetX = scaledLeft(imageData.mWidth);
			offsetY = scaledTop(imageData.mHeight);

			Object mImageData = imageData.mImageData;
			ImagePlane[] imageDataList = null;
			if (mImageData instanceof ImagePlane[])
				imageDataList = (ImagePlane[]) mImageData;

			String barcodeJson = null;
			if (imageDataList != null && imageDataList.length > 0)
			{
				// Luminance data is in plane 0
				ByteBuffer luminance = imageDataList[0].mPlane;

				// A plane that is not direct is skipped without a log message, which leaves
				// barcodeJson null.
				if (luminance.isDirect())
				{
					barcodeJson = nativeReadImage(nativeHandle, luminance, imageData.mWidth, imageData.mHeight, imageData.mRowBytes, offsetX, offsetY, scaledWidth(imageData.mWidth),
							scaledHeight(imageData.mHeight), nativeImageType(imageData.mImageFormat), frameNumber);
				}
			}
			else
				Log.e("ReaderBarcode", "Invalid image format in barcode reader");

			long elapsed = decoderHandle.endEvent(readEvent);
			if (optionSevenSet)
				dataDictionary.setValue("Elapsed_Barcode", elapsed);

			Event bufferEvent = decoderHandle.startEvent(Event.EventState.Buffering, 0);
			reportBarcode(barcodeJson, result);
			decoderHandle.endEvent(bufferEvent);
		}
	}
}
