package com.google.zxing;

/**
 * Enumerates barcode formats known to this package. Please keep alphabetized.
 */
public enum BarcodeFormat {

	/**
	 * Adding a format alphabetically shifts the ordinals of later constants.
	 */
	AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, NONE, PDF_417, QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION;
}
