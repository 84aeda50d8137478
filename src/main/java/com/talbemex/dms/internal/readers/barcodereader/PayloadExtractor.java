/*
 * Builds the CPM path for one decoded barcode once, in the constructor, and hands it out
 * unchanged. A switch maps the symbology to a fixed token. Anything that is not an ImageSymbology,
 * or an image symbology not listed, becomes "UNDEFINED".
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.support.annotation.NonNull;

import com.talbemex.dms.readers.BaseReader;

/**
 * Turns a decoded barcode into its CPM path, "Barcode.&lt;PROTOCOL&gt;.BC.v1.&lt;decoded text&gt;". The
 * protocol token is the one Payload classifies the symbology by, and the value is the decoded text
 * as it is (it may hold dots).
 */
class PayloadExtractor
{
	private final String payload;

	PayloadExtractor(@NonNull Barcode barcode)
	{
		// Example: an Image_1D_EAN13 reading of "4006381333931" gives
		// "Barcode.EAN13.BC.v1.4006381333931".
		payload = "Barcode." + protocolOf(barcode.getSymbology()) + ".BC.v1." + barcode.getCode();
	}

	@NonNull
	private static String protocolOf(@NonNull BaseReader.Symbology symbology)
	{
		if (!(symbology instanceof BaseReader.ImageSymbology))
			return "UNDEFINED";
		switch ((BaseReader.ImageSymbology) symbology)
		{
			case Image_1D_UPCA:
				return "UPCA";
			case Image_1D_UPCE:
				return "UPCE";
			case Image_1D_EAN13:
				return "EAN13";
			case Image_1D_EAN8:
				return "EAN8";
			case Image_1D_Code39:
				return "CODE39";
			case Image_1D_Code128:
				return "CODE128";
			case Image_1D_DataBar:
				return "DATABAR";
			case Image_1D_DataBar_Expanded:
				return "DATABAR_EXPANDED";
			case Image_QRCode:
				return "QRCODE";
			case Image_1D_ITF_GTIN_14:
				return "ITF_GTIN14";
			case Image_1D_ITF_Variable:
				return "ITF";
			default:
				return "UNDEFINED";
		}
	}

	@NonNull
	String getPayload()
	{
		return payload;
	}
}
