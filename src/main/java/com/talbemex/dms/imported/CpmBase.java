/*
 * Parses a dot-separated path of grid, protocol, type, version and value, then classifies it
 * (audio, barcode kinds, image watermark, image recognition) by substring tests on those parts. It
 * also derives barcode and GTIN-style values from the hexadecimal value. Parsing runs once in the
 * constructor, and every later query reads the five parsed strings, which default to empty.
 * Per-version layouts decide which leading bits of the value form a subtype and which bits remain
 * as payload. Obscuring maps each value character through two parallel character tables and
 * toggles a trailing "R" on the version.
 */
package com.talbemex.dms.imported;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.internal.metrics.CpmPayloadCheck;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.Locale;

public class CpmBase {
    public CpmBase(@NonNull final String cpmPath) {
        this.cpmPath = cpmPath;
        // Field initializers have already set the five parts to empty strings, so any part not
        // assigned during parsing keeps that empty default.
        parseCpmPath();
    }

    private void parseCpmPath() {

        if (cpmPath == null || cpmPath.isEmpty())
            return;

        // Limit 5 keeps further dots inside the value, e.g. "A.B.C.v7.1.2" gives value "1.2". With
        // fewer than five parts, the earlier parts are set and the caught
        // ArrayIndexOutOfBoundsException leaves the rest empty.
        final String[] cpmValues = cpmPath.split("[.]", 5);

        try {
            grid = cpmValues[0];
            protocol = cpmValues[1];
            typeString = cpmValues[2];
            version = cpmValues[3];
            value = cpmValues[4];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * v7 and v9 always count. v8 counts only when the bits from 58 upward are zero, i.e. subtype
     * 0. contains also matches an obscured version such as "v7R".
     */
    private boolean isVersionSupported() {
        if (version.contains("v7")) {
            return true;
        }
        else if (version.contains("v9")) {
            return true;
        }
        else if (version.contains("v8")) {
            final int subtype = new BigInteger(this.getValue(), 16).shiftRight(58).intValue();
            return subtype == 0;
        }

        return false;
    }

    /**
     * Gives the number of leading value bits that hold the subtype: none for versions 5 to 7, six
     * for 8 and two for 9. -1 marks any other version.
     */
    private int getSubTypeBits(final int version) {
        int subTypeBits = -1;

        switch (version) {
            case 5:
            case 6:
            case 7:
                subTypeBits = 0;
                break;
            case 8:
                subTypeBits = 6;
                break;
            case 9:
                subTypeBits = 2;
                break;
        }

        return subTypeBits;
    }

    /**
     * Linear search returning the first matching index, or -1 when the character is absent.
     */
    private int indexOfChar(final char ch, final char[] seq) {
        int index = -1;
        for (int ii = 0; ii < seq.length; ii++) {
            if (seq[ii] == ch) {
                index = ii;
                break;
            }
        }

        return index;
    }

    public @NonNull String getCpmPath() { return cpmPath; }
    public @NonNull String getProtocol() { return protocol; }
    public @NonNull String getGrid() { return grid; }
    public @NonNull String getTypeString() { return typeString; }
    public @NonNull String getVersion() { return version; }
    public @NonNull String getValue() { return value; }

    /**
     * A path rejected by CpmPayloadCheck.canObscure comes back unchanged. Otherwise the value goes
     * through obscureValueString, and the version gains "R" when obscuring or loses its last
     * character when revealing, so "v7" becomes "v7R" and back.
     */
    public @NonNull String getObscuredCpmPath(boolean obscureVersion) {
        if (!CpmPayloadCheck.canObscure(new Payload(cpmPath)))
            return cpmPath;

        StringBuilder obscuredCpmPath = new StringBuilder();
        String obscuredCpmToken = obscureValueString(obscureVersion);
        String currentVersion = obscureVersion ?  (version + "R") : version.substring(0, version.length() -1);
        obscuredCpmPath.append(grid).append(".").append(protocol).append(".").append(typeString).append(".").append(currentVersion).append(".").append(obscuredCpmToken);

        return obscuredCpmPath.toString();
    }

    /**
     * Returns the raw value for 1D barcodes and a decimal string built from the low bits for v7 or
     * v8-subtype-0 images. It returns empty for anything else, including audio and QR codes.
     */
    public @NonNull String getBarcodeValue() {
        if(is1DBarCode()) {
            return getValue();
        }
        else if (isImage() &&
                ((getVersion().equalsIgnoreCase("v7"))
                        || ((getVersion().equalsIgnoreCase("v8"))
                        && (getSubType() == 0)))) {

            // The mask keeps the low 47 bits. Anything above 10^14 has 10^14 removed, and the
            // result is padded to 14 digits: 255 gives "00000000000255", and 10^14 + 12345 gives
            // "00000000012345".
            final BigInteger mask = new BigInteger("00007fffffffffff", 16);
            final BigInteger threshold = new BigInteger("100000000000000", 10);

            BigInteger value = new BigInteger(getValue(), 16).and(mask);
            if (value.compareTo(threshold) > 0)
                value = value.subtract(threshold);

            return String.format(Locale.US, "%014d", value.longValue());
        }

        return "";
    }

    /**
     * The test is case-sensitive, so only these two spellings match.
     */
    public boolean isAudio() {
        return(grid.contains("Audio") || grid.contains("AUDIO"));
    }

    /**
     * Anything that is neither audio nor a barcode counts as an image, including image recognition
     * paths.
     */
    public boolean isImage() {
        return !isAudio() && !is1DBarCode() && !isQRCode();
    }

    public boolean isImageWatermark() {
        // Product and mobile images
        return grid.contains("GC41") && protocol.contains("KE");
    }

    public boolean isImageTalbemex() {
        return grid.contains("GC41") && protocol.contains("KE") && typeString.contains("WOM1");
    }

    public boolean isMobileWatermark() {
        return isImageWatermark() && (version.contains("v5") || version.contains("v6"));
    }

    public boolean isProductWatermark() {
        return isImageWatermark() && (version.contains("v7") || version.contains("v8") || version.contains("v9"));
    }

    /**
     * getValueForVersionAndSubtype returns non-null only for a v8 watermark whose subtype is 1.
     */
    public boolean isGiai() {
        return isImageWatermark() && version.contains("v8") && getValueForVersionAndSubtype(8, 1) != null;
    }

    public boolean isImageRecognition() {
        return grid.equals("IR") && protocol.contains("KE") && typeString.contains("WOM1");
    }

    public boolean isEncodedUPCE() {
        boolean upce = false;

        if (isImageWatermark() &&
                ((version.contains("v7"))
                        || ((version.contains("v8")) && (getSubType() == 0)))) {

            final BigInteger mask = new BigInteger("00007fffffffffff", 16);
            final BigInteger threshold = new BigInteger("100000000000000", 10);

            BigInteger value = new BigInteger(getValue(), 16).and(mask);

            // True when the masked low bits exceed 10^14, the same offset that getBarcodeValue
            // subtracts.
            upce = value.compareTo(threshold) > 0 ;
        }

        return upce;
    }

    public boolean isWatermarkWithGtin() {
        return isImageWatermark() && isVersionSupported();
    }

    public boolean isImageRecognitionWithGtin() {
        return isImageRecognition() && isVersionSupported();
    }

    /**
     * Returns -1 unless the path is a non-obscured image watermark with a version from 5 to 9.
     */
    public int getSubType() {
        int subType = -1;

        // An obscured version ("v8R") has no readable subtype. Otherwise the version is "v"
        // followed only by digits.
        if ((version != null) && isImageWatermark() && !isObscured()) {
            switch (Integer.parseInt(version.substring(1))) {
                case 5:
                case 6:
                case 7:
                    subType = 0;
                    break;
                case 8:
                    // The value is read as 64-bit hex, and the bits from 58 upward form the
                    // subtype, so a leading "04" gives 1.
                    subType = (new BigInteger(getValue(), 16).shiftRight(58).intValue());
                    break;
                case 9:
                    // The subtype is the low two bits of the first byte, e.g. "C1…" gives 0xC1 & 3
                    // = 1.
                    subType = (Integer.parseInt(getValue().substring(0, 2), 16) & 3);
                    break;
            }
        }

        return subType;
    }

    /**
     * The requested subtype must fit the version's subtype bits: 0-63 for v8, 0-3 for v9 and only
     * 0 for v5-v7. The method returns null when the path is not a watermark of that version or
     * when its subtype differs from the requested one.
     */
    @Nullable
    public String getValueForVersionAndSubtype(final int version, final int subType) {
        String parsedValue = null;

        if (!isImageWatermark())
            return null;

        final int subTypeBits = getSubTypeBits(version);
        if (subTypeBits < 0)
            return null;

        if (subType >= (int) Math.pow(2, subTypeBits))
            return null;

        final String versionString = String.format(Locale.US, "v%d", version);
        // contains lets "v8" match "v8R", but getSubType gives -1 for obscured versions, so v8 and
        // v9 then yield null while v5-v7 still return the raw value.
        if (this.version.contains(versionString)) {
            int subtypeValue = getSubType();

            switch (version) {
                case 5:
                case 6:
                case 7:
                    parsedValue = getValue();
                    break;
                case 8: {
                    // Clears the six subtype bits and prints the remaining 58 bits as 16
                    // zero-padded uppercase hex digits.
                    BigInteger mask = new BigInteger("03ffffffffffffff", 16);
                    BigInteger value = new BigInteger(getValue(), 16);

                    if (subtypeValue == subType) {
                        parsedValue = String.format(Locale.US, "%016X", value.and(mask));
                    }
                    break;
                }
                case 9:
                    if (subtypeValue == subType) {
                        // Drops the first byte, which carries the subtype.
                        parsedValue = getValue().substring(2);
                    }
                    break;
            }
        }

        return parsedValue;
    }

    public boolean isQRCode() {
        return grid.contains("Barcode") && protocol.contains("QRCODE");
    }
    /**
     * Every barcode grid whose protocol lacks QRCODE counts as 1D, so the code-specific checks
     * below are subsets of it, and isCodeITF also matches ITF_GTIN14.
     */
    public boolean is1DBarCode() {
        return grid.contains("Barcode") && !protocol.contains("QRCODE");
    }
    public boolean isCode39() { return grid.contains("Barcode") && protocol.contains("CODE39"); }
    public boolean isDataBar() { return grid.contains("Barcode") && protocol.contains("DATABAR"); }
    public boolean isCode128() { return grid.contains("Barcode") && protocol.contains("CODE128"); }
    public boolean isCodeITF() { return grid.contains("Barcode") && protocol.contains("ITF"); }
    public boolean isCodeITF_GTIN() { return grid.contains("Barcode") && protocol.contains("ITF_GTIN14"); }

    /**
     * For 1D barcodes the protocol decides, with EAN13 accepted only when its value starts with
     * "0". For GTIN-carrying watermarks, image recognition or ITF-GTIN14 that are not UPC-E
     * encoded, the 14-digit value must start with "00". The EAN13 and EAN8 checks below apply the
     * same test with the prefixes "0" and "000000".
     */
    public boolean isValidUPCA() {
        final String barcodeValue = getBarcodeValue();

        if (is1DBarCode() && (protocol.contains("UPCA")
                || protocol.contains("EAN8")
                || (protocol.contains("EAN13") && barcodeValue.substring(0, 1).equals("0")))) {
            return true;
        }
        else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
                && !isEncodedUPCE()){
            return (barcodeValue.length() == 14) && barcodeValue.substring(0, 2).equals("00");
        }

        return false;
    }

    public boolean isValidEAN13() {
        if (is1DBarCode() && ((protocol.contains("EAN13") || protocol.contains("EAN8")) ||
                (protocol.contains("UPCA")))) {
            return true;
        }
        else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
                && !isEncodedUPCE()){
            final String value = getBarcodeValue();
            return (value.length() == 14) && value.substring(0, 1).equals("0");
        }
        return false;
    }

    public boolean isValidEAN8() {
        if (is1DBarCode() && protocol.contains("EAN8")) {
            return true;
        }
        else if ((isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
                && !isEncodedUPCE()){
            final String value = getBarcodeValue();
            return (value.length() == 14) && value.substring(0, 6).equals("000000");
        }

        return false;
    }

    public boolean isValidUPCE() {
        return (is1DBarCode() && protocol.contains("UPCE")) || isEncodedUPCE();
    }

    /**
     * A trailing "R" on the version marks an obscured path, as produced by getObscuredCpmPath.
     */
    public boolean isObscured() {
        return version != null && (version.endsWith("R"));
    }

    /**
     * Uppercases the value and replaces each character with the entry at the same index in the
     * other table. The mapping is one-to-one, so obscuring then revealing restores the uppercase
     * hex. Each character must appear in the source table, because indexOfChar returns -1
     * otherwise.
     */
    public @NonNull String obscureValueString(final boolean isObscuring) {
        StringBuilder obscuredVal = new StringBuilder();
        String nibbles = value.toUpperCase(Locale.US);

        char[] targetAlphaMap = OBSCURE_DIGITS;
        char[] sourceAlphaMap = HEX_DIGITS;

        if (!isObscuring) {
            targetAlphaMap = HEX_DIGITS;
            sourceAlphaMap = OBSCURE_DIGITS;
        }

        for (int cc = 0; cc < nibbles.length(); cc++) {
            char indexChar = nibbles.charAt(cc);
            char obscuredChar = targetAlphaMap[indexOfChar(indexChar, sourceAlphaMap)];
            obscuredVal.append(obscuredChar);
        }

        return obscuredVal.toString();
    }

    private final String cpmPath;
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final char[] OBSCURE_DIGITS = {'1', 'C', '6', 'A', '9', 'D', '2', '5', '7', '4', 'B', 'E', '0', '3', 'F', '8'};

    private String protocol = "";
    private String grid = "";
    private String typeString = "";
    private String version = "";
    private String value = "";
}
