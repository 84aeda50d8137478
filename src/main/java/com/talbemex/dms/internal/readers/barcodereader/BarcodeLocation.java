/*
 * Reads the four corner points of a detected barcode from a JSON "points" array of [x, y] pairs.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLocation
{
	private final List<Point> points = new ArrayList<>();

	private BarcodeLocation(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Stored in the order 1, 2, 4, 3, so the third and fourth corners swap: input pairs A B C
		// D give the list A B D C.
		points.add(new Point(x1, y1));
		points.add(new Point(x2, y2));
		points.add(new Point(x4, y4));
		points.add(new Point(x3, y3));
	}

	@Nullable
	public static BarcodeLocation fromJson(@NonNull JSONObject object)
	{
		BarcodeLocation location = null;
		try
		{
			int x[] = new int[8];
			JSONArray locations = object.getJSONArray("points");
			// Only the first four pairs are read; fewer pairs, or a pair without two ints, throws
			// JSONException, and fromJson returns null.
			for (int i = 0; i < 4; ++i)
			{
				JSONArray coordinates = locations.getJSONArray(i);
				x[i * 2] = coordinates.getInt(0);
				x[i * 2 + 1] = coordinates.getInt(1);
			}
			location = new BarcodeLocation(x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7]);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return location;
	}

	@NonNull
	public List<Point> getPoints()
	{
		// Returns the live list; ReaderBarcode shifts these points in place.
		return points;
	}
}
