package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadDecoder;
import com.talbemex.dms.internal.payload.PayloadDecoderFactory;
import com.talbemex.dms.readers.BaseReader;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A Payload may contain multiple {@link Representation Representations} which provide access to specific values contained in the CPM.
 * <p>
 * {@link #getPayloadString()} is guaranteed to provide a unique identifier of a Payload. As such, Payloads can be compared and used in
 * Maps and Sets by this identifier using ({@link #hashCode()} and {@link #equals(Object)}.
 */
public class Payload {

    /**
     * A Representation provides standardized access to specific values within a payload.
     * The name of a representation is the unique fully qualified name of the representation.
     */
    public interface Representation {

        /**
         * Provides the fully qualified name of the representation.
         * @return The name of the representation.
         */
        @NonNull
        String getName();

        /**
         * @return the numerical id of the representation.
         */
        int getId();
    }

    /**
     * A collection of Representations which provide access to basic bar codes, URLs, etc., including watermarks and 2D codes.
     * The fully qualified name is the simple name of the Representation.
     */
    public enum BasicRepresentation implements Representation {
        /**
         * The id, not the name, selects the value in getRepresentation. Some names differ from the
         * constant, such as "GTIN-14" and "Variable Measure", so look names up with getName().
         */
        Image_Talbemex("Image_Talbemex", 10),
        Audio_Talbemex("Audio_Talbemex", 11),
        // provide the standardized 1D bar codes
        UPC_A("UPC_A", 1),
        UPC_E("UPC_E", 2),
        EAN_13("EAN_13", 3),
        EAN_8("EAN_8", 4),
        Code_39("Code_39", 5),
        Code_128("Code_128", 6),
        DataBar("DataBar", 7),
        QRCode("QRCode", 8),
        GTIN_14("GTIN-14", 9),
        VariableMeasure("Variable Measure", 14),
        Unstructured_Data("Unstructured Data", 13),
        Description("Description", 12),
        GIAI("GIAI", 15),
        ITF("ITF", 16),
        GS1_List("GS1List", 19),
        GS1_Formatted_List("FormattedList", 17),
        SimpleProductID_ExtraData("ExtraData", 18);

        protected final String mName;
        protected final int mId;

        BasicRepresentation(@NonNull String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mName;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    /**
     * A collection of Representations which provides access to gs1-related fields for SGTIN_96 symbologies.
     * The fully qualified name of each representation is "SGTIN_96".<i>&lt;simple name&gt;</i>.
     */
    public enum Sgtin96Representation implements Representation {
        SGTIN96_Std_Format("Std_Format", 100),
        SGTIN96_CompanyPrefix("CompanyPrefix", 102),
        SGTIN96_SerialNumber("SerialNumber", 101),
        SGTIN96_ItemReference("ItemReference", 103),
        SGTIN96_Indicator("IndicatorDigit", 104),
        SGTIN_96_FilterValue("FilterValue", 105);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        Sgtin96Representation(@NonNull String field, int id) {
            mBaseName = "SGTIN_96";
            mField = field;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            // For example, SGTIN96_SerialNumber is named "SGTIN_96.SerialNumber".
            return mBaseName + "." + mField;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    /**
     * A collection of Representations which provides the fields from GS1 application identifiers.
     * The fully qualified name of each representation is "GS1_AI".<i>&lt;simple name&gt;</i>.
     */
    public enum GS1_AI_Representation implements Representation {
        GS1_AI_Price("Price", 200),
        GS1_AI_WeightLb("Weight_Lb", 201),
        GS1_AI_WeightKg("Weight_Kg", 202),
        GS1_AI_SellByDate("SellByDate", 203),
        GS1_AI_ItemCount("ItemCount", 204);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        GS1_AI_Representation(@NonNull String field, int id) {
            mBaseName = "GS1_AI";
            mField = field;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mBaseName + "." + mField;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    /**
     * A collection of Representations which provides access to GIAI fields
     * The fully qualified name of each representation is "GIAI".<i>&lt;simple name&gt;</i>
     */
    public enum GIAIFieldRepresentation implements Representation {
        GIAI_CompanyPrefix("Company Prefix", 300),
        GIAI_AssetID("Asset ID", 301);

        protected final String mBaseName;
        protected final String mField;
        protected final int mId;

        GIAIFieldRepresentation(@NonNull String field, int id) {
            mBaseName = "GIAI";
            mField = field;
            mId = id;
        }

        @Override
        @NonNull
        public String getName() {
            return mBaseName + "." + mField;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    /**
     * Every Representation enum must be listed here, because getAllRepresentations only asks for
     * the ones in these groups, in this order.
     */
    private static final Representation[][] representationGroups = {
            BasicRepresentation.values(),
            Sgtin96Representation.values(),
            GS1_AI_Representation.values(),
            GIAIFieldRepresentation.values()};


    /**
     * The symbology derived from the CPM of this payload.
     */
    private final BaseReader.Symbology symbology;
    /**
     * This is package-private so RawPayload can read the header fields.
     */
    final CpmBase cpmBase;
    private final PayloadDecoder gs1Fields;

    /**
     * Creates a Payload based on the specified CPM path.
     *
     * @param cpmPath the Talbemex CPM path for the payload.
     */
    public Payload(@NonNull String cpmPath) {
        // cpmBase must be assigned first, because the decoder is built from it and
        // computeSymbology reads it.
        cpmBase = new CpmBase(cpmPath);
        gs1Fields = PayloadDecoderFactory.create(cpmBase);
        symbology = computeSymbology();
    }

    /**
     * Drops the first character and appends "0", which keeps the length and scales by ten when the
     * dropped digit is 0: "001250" becomes "012500". An empty value throws inside the try and
     * yields null.
     */
    @Nullable
    private String shiftValue(@NonNull String value) {
        String shiftedValue = null;
        try {
            shiftedValue = value.substring(1);
            shiftedValue = shiftedValue + "0";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shiftedValue;
    }

    /**
     * Maps the CPM type and protocol to one of the basic symbologies. If the CPM doesn't match any of the pre-defined symbology types,
     * {@link BaseReader.UndefinedSymbology UndefinedSymbology.Undefined} is returned.
     *
     * @return a Symbology type representing the Payload.
     */
    private BaseReader.Symbology computeSymbology() {
        String protocol;
        BaseReader.Symbology symbology = BaseReader.UndefinedSymbology.Undefined;
        // The order of checks decides the result when several flags are set. An obscured payload
        // counts as Image_Talbemex here, even though the Image_Talbemex representation excludes
        // it.
        if (cpmBase.isObscured() || cpmBase.isImageWatermark()) {
            symbology = BaseReader.ImageSymbology.Image_Talbemex;
        } else if (cpmBase.isQRCode()) {
            symbology = BaseReader.ImageSymbology.Image_QRCode;
        } else if (cpmBase.isAudio()) {
            // An audio payload whose protocol lacks "AFRE" stays Undefined.
            if (cpmBase.getProtocol().contains("AFRE")) {
                symbology = BaseReader.AudioSymbology.Audio_Talbemex;
            }
        } else if (cpmBase.is1DBarCode()) {
            protocol = cpmBase.getProtocol();
            // Matching uses contains, so a protocol holding several of these tokens takes the
            // first branch listed.
            if (protocol.contains("UPCA")) {
                symbology = BaseReader.ImageSymbology.Image_1D_UPCA;
            } else if (protocol.contains("UPCE")) {
                symbology = BaseReader.ImageSymbology.Image_1D_UPCE;
            } else if (protocol.contains("EAN8")) {
                symbology = BaseReader.ImageSymbology.Image_1D_EAN8;
            } else if (protocol.contains("EAN13")) {
                symbology = BaseReader.ImageSymbology.Image_1D_EAN13;
            } else if (protocol.contains("CODE39")) {
                symbology = BaseReader.ImageSymbology.Image_1D_Code39;
            } else if (protocol.contains("CODE128")) {
                symbology = BaseReader.ImageSymbology.Image_1D_Code128;
            } else if (protocol.contains("DATABAR")) {
                symbology = BaseReader.ImageSymbology.Image_1D_DataBar;
            } else if (protocol.contains("ITF_GTIN14")) {
                symbology = BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
            } else if (protocol.equals("ITF")) {
                symbology = BaseReader.ImageSymbology.Image_1D_ITF_Variable;
            }
        }
        return symbology;
    }

    /**
     * Returns a fully qualified Talbemex Media Services path representation of the payload.
     *
     * @return a normalized cpm path representing the payload.
     */
    @NonNull
    public String getPayloadString() {
        return cpmBase.getCpmPath();
    }

    /**
     * The type of symbology derived from the CPM of this payload.
     *
     * @return the symbology for this payload
     */
    @NonNull
    public BaseReader.Symbology getSymbology() {
        return symbology;
    }

    /**
     * Provides access to a specific representation of the Payload identified by representationKey.
     * The representationKey must come from one of the enum values referenced by
     * {@link #getAllRepresentations() all available representations}.
     *
     * @param representation a REPRESENTATION_KEY indicating the desired representation of the Payload.
     *
     * @return an Object reference to a representation of the Payload identified by representationKey,
     * <code>null</code> if the representation is not defined for this payload or representationKey key is invalid.
     */
    @Nullable
    public Object getRepresentation(@NonNull Representation representation) {
        Object results = null;

        // Dispatch is by numeric id alone, so ids must stay unique across all Representation enums
        // and each case must match its enum's id. Renumbering an enum constant silently points it
        // at another field, or at null.
        switch (representation.getId()) {
            case 1:
                results = gs1Fields.getUpcA();
                break;
            case 2:
                results = gs1Fields.getUpceValue();
                break;
            case 3:
                results = gs1Fields.getEan13();
                break;
            case 4:
                results = gs1Fields.getEan8Value();
                break;
            case 5:
                results = gs1Fields.getCode39Value();
                break;
            case 6:
                results = gs1Fields.getCode128Value();
                break;
            case 7:
                results = gs1Fields.getGs1String();
                break;
            case 8:
                results = gs1Fields.getQrCodeValue();
                break;
            case 9:
                results = gs1Fields.getGtin14();
                break;
            case 10:
                // Obscured watermarks are excluded here even though their symbology is
                // Image_Talbemex.
                if (cpmBase.isImageWatermark() && !cpmBase.isObscured()) {
                    results = cpmBase.getCpmPath();
                }
                break;
            case 11:
                if (cpmBase.isAudio()) {
                    results = cpmBase.getCpmPath();
                }
                break;
            case 12:
                // The result is always non-null, so getAllRepresentations always contains
                // Description. When no branch below matches, only the symbology name followed by
                // ": " remains.
                StringBuilder description = new StringBuilder(symbology.getName()).append(": ");
                if (cpmBase.isAudio() || cpmBase.isMobileWatermark() || cpmBase.isImageRecognition()) {
                    description.append(cpmBase.getCpmPath());
                } else if (cpmBase.isGiai()) {
                    description.append(cpmBase.getValueForVersionAndSubtype(8, 1));
                } else if (cpmBase.isProductWatermark()) {
                    String barcodeValue = cpmBase.getBarcodeValue();
                    // An empty barcode value falls back to the GTIN-14 from the decoder.
                    if (barcodeValue.isEmpty()) {
                        barcodeValue = gs1Fields.getGtin14();
                    }
                    if (barcodeValue != null) description.append(barcodeValue);
                } else if (cpmBase.is1DBarCode()) {
                    description.append(cpmBase.getBarcodeValue());
                } else if (cpmBase.isQRCode()) {
                    description.append(cpmBase.getValue());
                }
                results = description.toString();
                break;
            case 13:
                // Later checks win: an ITF or QR value replaces the Code 39/128 value when both
                // flags are set. When no flag is set the result stays null.
                if (cpmBase.isCode39() || cpmBase.isCode128()) {
                    results = cpmBase.getBarcodeValue();
                }
                if (cpmBase.isCodeITF()) {
                    results = cpmBase.getValue();
                } else if (cpmBase.isQRCode()) {
                    results = cpmBase.getValue();
                }
                break;
            case 14:
                results = gs1Fields.getNormalizedGtin();
                break;
            case 15:
                results = gs1Fields.getPaddedDecimal();
                break;
            case 16:
                if (cpmBase.isCodeITF()) {
                    results = cpmBase.getValue();
                }
                break;
            case 17:
                results = gs1Fields.getGs1Formatted();
                break;
            case 18:
                results = gs1Fields.getExtraData();
                break;
            case 19:
                results = gs1Fields.getGs1Unformatted();
                break;
            case 100:
                results = gs1Fields.getSgtinString();
                break;
            case 101:
                results = gs1Fields.getSerialNumber();
                break;
            case 102:
                results = gs1Fields.getCompanyPrefix();
                break;
            case 103:
                results = gs1Fields.getItemReference();
                break;
            case 104:
                results = gs1Fields.getIndicatorDigit();
                break;
            case 105:
                results = gs1Fields.getFilterValue();
                break;
            case 200:
                // "1299" becomes 12.99. A non-numeric value makes BigDecimal throw
                // NumberFormatException out of this method.
                String price = gs1Fields.getDataBarValue("3922");
                if (price != null) {
                    results = new BigDecimal(price).movePointLeft(2);
                }
                break;
            case 201:
                // The "3203" value is read with three implied decimals. The "3202" fallback is
                // shifted one place so the same movePointLeft(3) applies: "001250" becomes
                // "012500", which gives 12.500.
                String weightInLbs = gs1Fields.getDataBarValue("3203");
                if (weightInLbs == null) {
                    weightInLbs = gs1Fields.getDataBarValue("3202");
                    if (weightInLbs != null) {
                        weightInLbs = shiftValue(weightInLbs);
                    }
                }
                if (weightInLbs != null) {
                    results = new BigDecimal(weightInLbs).movePointLeft(3);
                }
                break;
            case 202:
                // This follows the pounds case: "3103" is read directly, "3102" is shifted one
                // place, and both are scaled by 1000.
                String weightInKgs = gs1Fields.getDataBarValue("3103");
                if (weightInKgs == null) {
                    weightInKgs = gs1Fields.getDataBarValue("3102");
                    if (weightInKgs != null) {
                        weightInKgs = shiftValue(weightInKgs);
                    }
                }
                if (weightInKgs != null) {
                    results = new BigDecimal(weightInKgs).movePointLeft(3);
                }
                break;
            case 203:
                String sellByDate = gs1Fields.getDataBarValue("16");
                // Six digits are read as two-digit year, month and day: "240315" gives 15 March
                // 2024. Years always land in 2000-2099, and the month is made zero-based for
                // GregorianCalendar. That calendar is lenient by default, so out-of-range fields
                // roll over instead of failing. Any other length gives null.
                if (sellByDate != null && sellByDate.length() == 6) {
                    int year = Integer.valueOf(sellByDate.substring(0, 2));
                    int month = Integer.valueOf(sellByDate.substring(2, 4));
                    int day = Integer.valueOf(sellByDate.substring(4, 6));
                    results = new GregorianCalendar(year + 2000, month - 1, day);
                }
                break;
            case 204:
                String count = gs1Fields.getDataBarValue("30");
                if (count != null) {
                    // Leading zeros are dropped, so "0007" gives 7. Non-digits throw
                    // NumberFormatException.
                    results = Integer.valueOf(count);
                }
                break;
            case 300:
                results = gs1Fields.getLeadingPart();
                break;
            case 301:
                results = gs1Fields.getTrailingPart();
                break;
        }
        return results;
    }

    /**
     * Provides access to all the representations available for this payload.
     *
     * @return a Map containing a complete set of known Representations
     *
     * @see RawPayload
     */
    @NonNull
    public Map<Representation, Object> getAllRepresentations() {
        // Representations with a null value are left out, so a missing key means the
        // representation is not defined for this payload. Every call decodes each value again.
        Map<Representation, Object> rep = new HashMap<>();
        for (Representation[] representationGroup : representationGroups) {
            for (Representation representation : representationGroup) {
                Object value = getRepresentation(representation);
                if (value != null) {
                    rep.put(representation, value);
                }
            }
        }
        return rep;
    }

    /**
     * Provides access to the GS1 fields found in the CPM.
     *
     * @return a Map containing the group selector of the GS1 code as key and the data as a value.
     */
    @NonNull
    public Map<String, String> getGS1Data() {
        return gs1Fields.getDataBarInfoMap();
    }

    /**
     * An Object is only equal to itself, or another Payload producing the same payload string.
     *
     * @return <code>true</code> if two Payloads represent the same payload, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This compares classes rather than using instanceof, so a RawPayload never equals a
        // Payload with the same path, although their hash codes match. The private flag of
        // RawPayload plays no part.
        if (o == null || getClass() != o.getClass()) return false;
        Payload payload = (Payload) o;
        return cpmBase.getCpmPath().equals(payload.cpmBase.getCpmPath());
    }

    /**
     * Uses the hash code of the payload string returned from {@link #getPayloadString()}.
     *
     * @return the hash code of the payload string.
     */
    @Override
    public int hashCode() {
        return cpmBase.getCpmPath().hashCode();
    }


}
