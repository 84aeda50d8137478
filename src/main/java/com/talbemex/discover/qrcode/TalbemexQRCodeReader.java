/*
 * Decodes a raw camera frame of the given size through a native routine from the zxing library
 * loaded at class initialization, passing the QR and barcode flags fixed when the reader was
 * constructed.
 */
package com.talbemex.discover.qrcode;

public class TalbemexQRCodeReader {
	
	private boolean mReadQR;
	private boolean mReadBar;
	
	static 
	{
		// Runs once when the class initializes; if the library cannot be loaded, the class fails
		// to initialize.
		System.loadLibrary("zxing");
	}
	
	public TalbemexQRCodeReader(boolean readQR, boolean readBar)
	{
		mReadQR = readQR;
		mReadBar = readBar;
	}
	
	public QRBarResult read(byte[] frame, int width, int height)
	{
		return nativeQRRead(frame, width, height, mReadQR, mReadBar);
	}
	
	public native QRBarResult nativeQRRead(byte[] frame, int width, int height, boolean readQR, boolean readBar);
	
}
