/*
 * Keeps the string passed to the QRCodeResolver base constructor and returns it unchanged from
 * getPayload.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.utils.QRCodeResolver;

public class QRCodePayload extends QRCodeResolver
{
	private final String payload;

	QRCodePayload(@NonNull String data)
	{
		super(data);
		payload = data;
	}

	@NonNull
	public String getPayload()
	{
		return payload;
	}
}
