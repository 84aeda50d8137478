/*
 * Parses the native barcode reader's JSON output into lists of barcodes, locations and perf
 * entries. ReaderBarcode builds one of these per frame and uses only the first barcode and the
 * first location.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeResult
{
	private final List<Barcode> barcodes = new ArrayList<>();
	private final List<BarcodeLocation> locations = new ArrayList<>();
	private final List<PerfData> perfData = new ArrayList<>();

	BarcodeResult()
	{
	}

	public boolean parse(@NonNull String json)
	{
		boolean parsed = false;
		try
		{
			// parse needs the locations, barcodes and perfdata arrays and an int frame, while
			// single entries that fail on their own are skipped. frame is read last, so when it is
			// missing parse returns false with the lists already filled; calling parse again
			// appends to the lists.
			JSONObject object = new JSONObject(json);
			JSONArray locations = object.getJSONArray("locations");
			JSONArray barcodes = object.getJSONArray("barcodes");
			JSONArray perfdata = object.getJSONArray("perfdata");

			for (int i = 0; i < locations.length(); ++i)
			{
				// A malformed location object makes fromJson return null and is dropped, so the
				// location and barcode lists need not line up by index.
				BarcodeLocation location = BarcodeLocation.fromJson(locations.getJSONObject(i));
				if (location != null)
				{
					this.locations.add(location);
				}
			}

			for (int i = 0; i < barcodes.length(); ++i)
			{
				Barcode barcode = Barcode.fromJson(barcodes.getJSONObject(i));
				if (barcode != null)
				{
					this.barcodes.add(barcode);
				}
			}

			for (int i = 0; i < perfdata.length(); ++i)
			{
				PerfData data = new PerfData();
				if (data.parse(perfdata.getJSONObject(i)))
				{
					perfData.add(data);
				}
			}

			int frame = object.getInt("frame");
			parsed = true;
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return parsed;
	}

	boolean hasBarcodes()
	{
		return barcodes.size() != 0;
	}

	Barcode getFirstBarcode()
	{
		if (!hasBarcodes())
			return null;
		return barcodes.get(0);
	}

	boolean hasLocations()
	{
		return locations.size() != 0;
	}

	@Nullable
	public BarcodeLocation getFirstLocation()
	{
		if (!hasLocations())
			return null;
		return locations.get(0);
	}

	public class PerfData
	{
		PerfData()
		{
		}

		/**
		 * Returns true only when operation, time and success all read as ints.
		 */
		public boolean parse(@NonNull JSONObject object)
		{
			boolean parsed = false;
			try
			{
				int operation = object.getInt("operation");
				int time = object.getInt("time");
				int success = object.getInt("success");
				parsed = true;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return parsed;
		}
	}

}
