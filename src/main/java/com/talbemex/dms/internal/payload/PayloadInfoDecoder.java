/*
 * Decoder for payloads whose values come from native payload info instead of the barcode value.
 * Each override first calls loadPayloadInfo, which fetches the info once and also fills the
 * inherited DataBar entries from the info's DataBar string. Each override then returns the
 * matching payload-info field, or null. Inherited accessors that are not overridden, such as
 * getUpcA, getEan13 and getNormalizedGtin, build on the overridden getGtin14. Inherited DataBar
 * helpers, such as getDataBarInfoMap, reach the entries through the overridden hasDataBarInfo.
 */
package com.talbemex.dms.internal.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;

public class PayloadInfoDecoder extends PayloadDecoder {

    /**
     * Null until a load succeeds. After that it is never replaced.
     */
    private PayloadInfo payloadInfo;

    PayloadInfoDecoder(CpmBase cpmBase) {
        super(cpmBase);
    }

    /**
     * Loads the payload info and the DataBar data it carries. Base code reaches it only through
     * hasDataBarInfo. A failed load leaves payloadInfo null and is retried on every call.
     */
    private boolean loadPayloadInfo() {
        if (payloadInfo == null) {
            payloadInfo = PayloadInfo.fromCpmBase(cpmBase.getCpmPath());
            if ((payloadInfo != null)) {
                String dbStr = payloadInfo.getDatabar();
                if (dbStr != null && dbStr.length() != 0) {
                    // This fills the inherited list that the base-class DataBar methods read. An
                    // empty or null DataBar string leaves that list null, so those methods find no
                    // entries.
                    dataBarInfos = DataBarInfo.getDataBarInfoForGs1String(dbStr);
                }
            }
        }
        return payloadInfo != null;
    }

    @Nullable
    @Override
    public String getUpceValue() {
        if (cpmBase.isObscured()) return null;
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getUpce();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getGtin14() {
        if (cpmBase.isObscured()) return null;
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getGtin14();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getGs1String() {
        if (cpmBase.isObscured()) return null;
        String ret = null;
        if (loadPayloadInfo()) {
            // Returns the DataBar string exactly as the payload info holds it, instead of
            // reassembling it from entries as the base class does.
            ret = payloadInfo.getDatabar();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getSerialNumber() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getSerialNumber();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getSgtinString() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getSgtinString();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getExtraData() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getExtraData();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getCompanyPrefix() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getCompanyPrefix();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getItemReference() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getItemReference();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getIndicatorDigit() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getIndicatorDigit();
        }
        return ret;
    }

    @Nullable
    @Override
    public String getFilterValue() {
        String ret = null;
        if (loadPayloadInfo()) {
            ret = payloadInfo.getFilterValue();
        }
        return ret;
    }

    @Override
    protected boolean hasDataBarInfo() {
        // Sends the base-class DataBar checks, such as getDataBarInfoMap, through payload info
        // instead of the barcode path. Payload info without DataBar data has no entries.
        return loadPayloadInfo() && dataBarInfos != null;
    }

    @Nullable
    @Override
    public String getDataBarValue(@NonNull String dataBarCode) {
        if (loadPayloadInfo()) {
            // The base lookup checks obscured payloads, then searches the entries loaded from
            // payload info, because its hasDataBarInfo call resolves to the override here.
            return super.getDataBarValue(dataBarCode);
        }
        return null;
    }

}
