/*
 * Immutable holder for one decoded code; both fields are set once in the constructor and only read
 * back through the getters.
 */
package com.talbemex.discover.qrcode;

import com.google.zxing.BarcodeFormat;

/**
 * A code found by TalbemexQRCodeReader: its text and its format. Built by the native reader.
 */
public class QRBarResult {

	private final String mText;
	private final BarcodeFormat mFormat;

	public QRBarResult(String text, BarcodeFormat format)
	{
		mText = text;
		mFormat = format;
	}

	public String getText()
	{
		return mText;
	}

	public BarcodeFormat getFormat()
	{
		return mFormat;
	}
}
