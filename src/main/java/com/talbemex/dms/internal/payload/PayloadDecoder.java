package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.StringUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes product codes from a CpmBase. DataBar entries are loaded on first use and cached in
 * dataBarInfos.
 */
public class PayloadDecoder {

    final CpmBase cpmBase;
    List<DataBarInfo> dataBarInfos;

    PayloadDecoder(CpmBase cpmBase) {
        this.cpmBase = cpmBase;
    }

    /**
     * Builds DataBar entries from the GTIN-14 with AI "01" in front, e.g. "00012345678905" becomes
     * "0100012345678905". Nothing is reloaded once dataBarInfos is set.
     */
    private boolean loadDataBarInfo() {
        if (dataBarInfos == null) {
            String gtin14 = getGtin14();
            if (gtin14 != null && gtin14.length() != 0) {
                dataBarInfos = DataBarInfo.getDataBarInfoForGs1String("01" + gtin14);
            }
        }
        return dataBarInfos != null;
    }

    /**
     * Returns UPC-E value or null if format is invalid with an CpmBase.
     *
     * @return UPC-E value.
     */
    public @Nullable String getUpceValue() {
        // Obscured payloads give null from every code accessor.
        if (cpmBase.isObscured()) return null;

        String upce = null;
        if (cpmBase.isValidUPCE()) {
            upce = StringUtils.padLeft(cpmBase.getBarcodeValue(), 8);
        }
        return upce;
    }

    /**
     * Returns EAN-8 value or null if format is invalid with an CpmBase.
     *
     * @return EAN-8 value.
     */
    public @Nullable String getEan8Value() {
        if (cpmBase.isObscured()) return null;

        String value = null;
        if (cpmBase.isValidEAN8()) {
            if (cpmBase.isWatermarkWithGtin()) {
                // A watermark carrying a GTIN drops its first six characters, e.g.
                // "00000012345670" gives the EAN-8 "12345670".
                value = cpmBase.getBarcodeValue().substring(6);
            } else {
                value = StringUtils.padLeft(cpmBase.getBarcodeValue(), 8);
            }
        }
        return value;
    }

    /**
     * Returns UPC-A value or null if format is invalid with an CpmBase.
     *
     * @return UPC-A value.
     */
    public @Nullable String getUpcA() {
        String value = getGtin14();
        if (value != null) {
            // Only a 14-digit GTIN starting "00" is a UPC-A: "00012345678905" gives
            // "012345678905". Any other length or prefix gives null.
            if (value.length() == 14 && value.substring(0, 2).equals("00")) {
                value = value.substring(2);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns EAN-13 value or null if the format is invalid.
     *
     * @return Ean-13 value.
     */
    public @Nullable String getEan13() {
        String value = getGtin14();
        if (value != null) {
            // One leading "0" is dropped: "04006381333931" gives "4006381333931".
            if (value.length() == 14 && value.substring(0, 1).equals("0")) {
                value = value.substring(1);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns GTIN-14 value or null if the format is invalid.
     *
     * @return GTIN-14 value.
     */
    public @Nullable String getGtin14() {
        if (cpmBase.isObscured()) return null;

        String gtin14Value = null;
        // The first matching format wins. DataBar is tried last because it may call native
        // parsing.
        if (cpmBase.isWatermarkWithGtin() || cpmBase.isValidUPCA() || cpmBase.isValidEAN13() || cpmBase.isImageRecognitionWithGtin()) {
            gtin14Value = StringUtils.padLeft(cpmBase.getBarcodeValue(), 14);
        } else if (cpmBase.isValidUPCE()) {
            gtin14Value = PayloadInfo.convertUpceToGtin14(cpmBase.getBarcodeValue());
        } else if (cpmBase.isCodeITF_GTIN()) {
            gtin14Value = StringUtils.padLeft(cpmBase.getBarcodeValue(), 14);
        } else if (hasDataBarInfo()) {
            gtin14Value = getDataBarValue("01");
        }

        return gtin14Value;
    }

    /**
     * Returns HRI for CODE128 barcode.
     *
     * @return HRI for CODE128 barcode.
     */
    public @Nullable String getCode128Value() {
        return (cpmBase.isCode128() && !cpmBase.isObscured()) ? cpmBase.getBarcodeValue() : null;
    }

    /**
     * Returns HRI for CODE39 barcode.
     *
     * @return HRI for CODE39 barcode.
     */
    public @Nullable String getCode39Value() {
        return (cpmBase.isCode39() && !cpmBase.isObscured()) ? cpmBase.getBarcodeValue() : null;
    }

    /**
     * Returns text payload for QR code.
     *
     * @return text payload for QR code.
     */
    public @Nullable String getQrCodeValue() {
        return (cpmBase.isQRCode() && !cpmBase.isObscured()) ? cpmBase.getValue() : null;
    }

    /**
     * Returns DataBar GS1 String or null.
     *
     * @return DataBar GS1 String.
     */
    public @Nullable String getGs1String() {
        String ret = null;
        if (cpmBase.isObscured()) return null;

        // Tries DataBar from the barcode path first, then falls back to the GTIN-14.
        if (hasDataBarInfo() || loadDataBarInfo()) {
            ret = DataBarInfo.getGs1StringForDataBarInfo(dataBarInfos, false);
        }
        return ret;
    }

    /**
     * Return GS1 formatted string for DataBar.
     *
     * @return GS1 formatted string for DataBar.
     */
    public @Nullable String getGs1Formatted() {
        // Called to make sure dataBarInfos is loaded. Its result is then replaced by the formatted
        // string.
        String ret = getGs1String();
        if (ret != null) {
            ret = DataBarInfo.getFormatted(dataBarInfos);
        }
        return ret;
    }

    /**
     * Return unformatted GS1 string for DataBar.
     *
     * @return unformatted GS1 string for DataBar.
     */
    public @Nullable String getGs1Unformatted() {
        String ret = getGs1String();
        if (ret != null) {
            ret = DataBarInfo.getUnformattedList(dataBarInfos);
        }
        return ret;
    }

    protected boolean hasDataBarInfo() {
        if (dataBarInfos == null) {
            // A non-DataBar barcode leaves dataBarInfos null, so this lookup runs again on every
            // call.
            dataBarInfos = DataBarInfo.getDataBarInfoForBarcode(cpmBase.getCpmPath());
        }
        return dataBarInfos != null;
    }

    /**
     * Returns a map containing all possible AIs and their corresponding values for DataBar if available.
     *
     * @return a map of AI encoded in DataBar.
     */
    public @NonNull Map<String, String> getDataBarInfoMap() {
        Map<String, String> map = new HashMap<>();
        // An obscured payload gives an empty map, as the other accessors give null.
        if (cpmBase.isObscured()) return map;
        if (hasDataBarInfo() || loadDataBarInfo()) {
            for (DataBarInfo info : dataBarInfos) {
                // With a duplicate AI, the later entry wins here, while getDataBarValue returns
                // the first one.
                map.put(info.AI, info.Value);
            }
        }
        return map;
    }

    /**
     * Returns the value of a specified AI for a DataBar barcode.
     *
     * @param dataBarCode AI value to get.
     * @return returns the DataBar AI value, otherwise null.
     */
    public @Nullable String getDataBarValue(@NonNull String dataBarCode) {
        if (cpmBase.isObscured()) return null;

        String ret = null;
        if (hasDataBarInfo()) {
            for (DataBarInfo info : dataBarInfos) {
                if (info.getAI().equals(dataBarCode)) {
                    ret = info.getValue();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Return the first 8 digits.
     *
     * @return first 8 digits.
     */
    public @Nullable String getLeadingPart() {
        String ret = getPaddedDecimal();
        if (ret != null) {
            // The padded value "00000000123456789" splits into "00000000" here and "123456789" in
            // getTrailingPart.
            ret = ret.substring(0, 8);
        }
        return ret;
    }

    /**
     * Return last 9 digits.
     *
     * @return last 9 digits.
     */
    public @Nullable String getTrailingPart() {
        String ret = getPaddedDecimal();
        if (ret != null) {
            ret = ret.substring(8);
        }
        return ret;
    }

    /**
     * Returns decimal value as a 17 digit string.
     *
     * @return decimal value as a 17 digit string.
     */
    public @Nullable String getPaddedDecimal() {
        // The hex value is converted to decimal and left-padded to 17 characters, e.g. "FF" gives
        // "255". Anything longer than 17 digits gives null. A non-hex string makes BigInteger
        // throw NumberFormatException.
        String ret = cpmBase.getValueForVersionAndSubtype(8, 1);
        if (ret != null) {
            ret = new BigInteger(ret, 16).toString();
            if (ret.length() > 17) {
                ret = null;
            } else {
                ret = StringUtils.padLeft(ret, 17);
            }
        }
        return ret;
    }

    /**
     * Removes the AI in the GTIN payload and only returns normalized GTIN value.
     * Call getGtin14 if application needs the fully formatted GTIN14 value.
     *
     * @return normalized GTIN value.
     */
    public @Nullable String getNormalizedGtin() {
        String ret = getGtin14();
        if (cpmBase.isObscured()) return null;

        if (ret != null) {
            // GTINs starting "002" or "02" both lose their first three characters, e.g.
            // "00212345678901" gives "12345678901". Any other prefix gives null.
            if (ret.startsWith("002")) {
                ret = ret.substring(3);
            } else if (ret.startsWith("02")) {
                ret = ret.substring(3);
            } else {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Not supported.
     */
    public @Nullable String getExtraData() {
        // These accessors return values only in PayloadInfoDecoder, which reads them from native
        // payload info.
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getSgtinString() {
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getCompanyPrefix() {
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getItemReference() {
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getIndicatorDigit() {
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getFilterValue() {
        return null;
    }

    /**
     * Not supported.
     */
    public @Nullable String getSerialNumber() {
        return null;
    }
}
