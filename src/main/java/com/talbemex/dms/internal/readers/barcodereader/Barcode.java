/*
 * Builds one decoded barcode from a JSON object in the native reader's output. The hex "code"
 * field becomes a UTF-8 string, and the "type" mask selects a symbology. fromJson returns null
 * when a field is missing or has the wrong type.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.readers.BaseReader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Barcode
{
	private final String code;
	private final BaseReader.Symbology symbology;

	Barcode(int symbologyMask, String code, String namespace)
	{
		this.code = code;
		symbology = symbologyFromMask(symbologyMask);
	}

	private static String decodeHex(String hex)
	{
		// Each pair of hex digits becomes one byte, so "4142" gives the bytes 0x41 and 0x42, which
		// decode to "AB".
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i + 1), 16));
		}

		String ret = "";
		try
		{
			ret = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	private BaseReader.Symbology symbologyFromMask(int mask)
	{
		// Picks the first ImageSymbology, in declaration order, whose withinMask accepts the mask,
		// or Undefined when none does.
		BaseReader.Symbology symbology = BaseReader.UndefinedSymbology.Undefined;
		for (BaseReader.ImageSymbology mysymbology : BaseReader.ImageSymbology.values())
		{
			if (mysymbology.withinMask(mask))
			{
				symbology = mysymbology;
				break;
			}
		}

		return symbology;
	}

	@Nullable
	public static Barcode fromJson(@NonNull JSONObject object)
	{
		Barcode barcode = null;

		try
		{
			String code = decodeHex(object.getString("code"));
			String namespace = object.getString("decoder");
			int symbologyMask = object.getInt("type");
			barcode = new Barcode(symbologyMask, code, namespace);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return barcode;
	}

	BaseReader.Symbology getSymbology()
	{
		return symbology;
	}

	@NonNull
	public String getCode()
	{
		return code;
	}
}
