/*
 * Turns the native payload-info JSON for a watermark payload into a holder of GTIN, UPC-E,
 * DataBar, SGTIN and extra-data values. fromCpmBase parses the payload string and asks native code
 * for JSON only for one kind of image payload, then hands the JSON to fromJson. fromJson requires
 * certain keys, reads optional sections only when their flag is 1, and returns null on any JSON
 * error, so callers get either a full object or null. The getters return the stored values, and
 * getFilterValue and getSgtinString derive theirs.
 */
package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage PayloadInfo data which contains SGTIN parsed values and other special data
 * This class encapsulates the JSON data and provides parsed values as class members
 */
class PayloadInfo {

    static {
        // Loads the same native library as the DataBar code. The two native methods below depend
        // on it.
        System.loadLibrary("Utils");
    }

    private static native String getPayloadInfo(String cpmvValue);

    private static native String upceToGtin14(@NonNull String upceValue);

    /**
     * Returns null unless the payload is an image with protocol "KE" and type "WOM1", and the
     * native call returns JSON that parses.
     */
    static PayloadInfo fromCpmBase(@NonNull String cpmvValue) {
        PayloadInfo pl = null;
        CpmBase cpmBase = new CpmBase(cpmvValue);
        if (cpmBase.isImage()) {
            if (cpmBase.getProtocol().equals("KE")) {
                if (cpmBase.getTypeString().equals("WOM1")) {
                    // The native call gets the version and value joined by a dot. For example,
                    // version "v8" and value "ABC" give "v8.ABC".
                    String plInfoJson = getPayloadInfo(String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue()));
                    if (plInfoJson != null) {
                        pl = fromJson(plInfoJson);
                    }
                }
            }
        }
        return pl;
    }

    /**
     * Used by the base decoder to expand a UPC-E barcode value to GTIN-14, delegating to native
     * code.
     */
    static String convertUpceToGtin14(@NonNull String upcePayload) {
        return upceToGtin14(upcePayload);
    }

    private static PayloadInfo fromJson(@NonNull String json) {
        String extraData = null, extraDataType = null;
        String upce = null, gtin14 = null, databar = null;

        String serialNumber = null, companyPrefix = null, itemReference = null, indicatorDigit = null;
        // -1 marks "no SGTIN filter value", and getFilterValue maps it back to null.
        int filterValue = -1;

        String sellBy = null, count = null, weightInLbRange1 = null, weightInLbRange2 = null, weightInKgRange1 = null, weightInKgRange2 = null, price = null;

        try {
            JSONObject mainObject = new JSONObject(json);
            // getString throws when a key is absent, so "upce", "gtin14" and "databar" must be in
            // every JSON. An empty string is stored as null, which lets callers test only for
            // null.
            upce = mainObject.getString("upce");
            if (upce.isEmpty()) upce = null;
            gtin14 = mainObject.getString("gtin14");
            if (gtin14.isEmpty()) gtin14 = null;
            databar = mainObject.getString("databar");
            if (databar.isEmpty()) databar = null;

            // The three "has_" flags are required keys. Only the value 1 reads the matching
            // section, and then every key listed in that section must be present.
            if (mainObject.getInt("has_extra_data") == 1) {
                JSONObject extra = mainObject.getJSONObject("spid");
                extraData = extra.getString("extra_data");
                extraDataType = extra.getString("extra_data_type");
            }
            if (mainObject.getInt("has_sgtin") == 1) {
                JSONObject sgtin = mainObject.getJSONObject("sgtin");
                serialNumber = sgtin.getString("serial_number");
                companyPrefix = sgtin.getString("company_prefix");
                itemReference = sgtin.getString("item_reference");
                indicatorDigit = sgtin.getString("indicator_digit");
                filterValue = sgtin.getInt("filter_value");
            }
            if (mainObject.getInt("has_expanded_fresh") == 1) {
                JSONObject expFresh = mainObject.getJSONObject("expanded_fresh");
                sellBy = expFresh.getString("sell_by");
                count = expFresh.getString("count");
                weightInLbRange1 = expFresh.getString("weight_in_lb_range_1");
                weightInLbRange2 = expFresh.getString("weight_in_lb_range_2");
                weightInKgRange1 = expFresh.getString("weight_in_kg_range_1");
                weightInKgRange2 = expFresh.getString("weight_in_kg_range_2");
                price = expFresh.getString("price");
            }

            return new PayloadInfo(upce, gtin14, serialNumber, companyPrefix, itemReference, indicatorDigit, filterValue, extraData, extraDataType, databar, sellBy, count, weightInLbRange1, weightInLbRange2, weightInKgRange1, weightInKgRange2, price);

        } catch (JSONException e) {
            return null;
        }
    }

    private String upce;
    private String gtin14;
    private String serialNumber;
    private String companyPrefix;
    private String itemReference;
    private String indicatorDigit;
    private int filterValue;
    private String extraData;
    private String databar;

    private PayloadInfo(String upce, String gtin14, String serialNumber, String companyPrefix, String itemReference, String indicatorDigit, int filterValue, String extraData, String extraDataType, String databar, String sellBy, String count, String weightInLbRange1, String weightInLbRange2, String weightInKgRange1, String weightInKgRange2, String price) {
        this.upce = upce;
        this.gtin14 = gtin14;
        this.serialNumber = serialNumber;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.indicatorDigit = indicatorDigit;
        this.filterValue = filterValue;

        this.extraData = extraData;
        this.databar = databar;
    }

    public String getUpce() {
        return upce;
    }

    String getGtin14() {
        return gtin14;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    String getCompanyPrefix() {
        return companyPrefix;
    }

    String getItemReference() {
        return itemReference;
    }

    String getIndicatorDigit() {
        return indicatorDigit;
    }

    String getExtraData() {
        return extraData;
    }

    public String getDatabar() {
        return databar;
    }

    /**
     * For example, a stored 3 gives "3", and the -1 default gives null.
     */
    String getFilterValue() {
        if (filterValue == -1)
            return null;
        return String.valueOf(filterValue);
    }

    String getSgtinString() {
        // The prefix, indicator digit and serial number are required. For example, prefix
        // "0614141", indicator "1", item reference "12345" and serial "400" give
        // "0614141.112345.400", with the indicator placed directly before the item reference.
        if (companyPrefix != null && indicatorDigit != null && serialNumber != null) {
            return String.format("%s.%s%s.%s", companyPrefix, indicatorDigit, itemReference, serialNumber);
        } else {
            return null;
        }
    }
}
