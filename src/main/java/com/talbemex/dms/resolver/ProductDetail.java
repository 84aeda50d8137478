package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product fields from the ProductDetails object of a resolve response. Missing string fields stay
 * null; only the quantity list is never null.
 */
public class ProductDetail
    {
    private boolean certified = false;
    private String brand;
    private String brandOwner;
    private String productName;
    private String subBrand;
    private String description;
    private String color;
    private String flavor;
    private String scent;
    private String size;
    private String imageUrl;
    private final List<ProductQuantity> quantityList = new ArrayList<>();

    /**
     * Construct a ProductDetail object from a JSON object.
     *
     * @param productJson  JSON object containing product details.
     * @hide
     */
    ProductDetail(@NonNull JSONObject productJson) {
        try {
            // A missing or non-boolean IsCertified leaves certified false.
            certified = productJson.getBoolean("IsCertified");
        } catch (JSONException e) {
            //ignore, leave it at false.
        }
        brand = readString(productJson, "Brand");
        brandOwner = readString(productJson, "BrandOwner");
        productName = readString(productJson, "ProductName");
        subBrand = readString(productJson, "SubBrand");
        description = readString(productJson, "Description");
        color = readString(productJson, "Color");
        flavor = readString(productJson, "Flavor");
        scent = readString(productJson, "Scent");
        size = readString(productJson, "Size");
        imageUrl = readString(productJson, "ImageUrl");

        //parse quantities
        try {
            // A missing or non-array Quantities leaves the list empty.
            JSONArray quantitiesArray = productJson.getJSONArray("Quantities");
            for (int i = 0; i < quantitiesArray.length(); i++) {
                ProductQuantity quantity = null;
                try {
                    // Entries that are not objects, or that lack Value or Unit, are skipped; the
                    // rest keep their order. Example: three entries where the middle one has no
                    // Unit give a list of two.
                    JSONObject quantityObject = quantitiesArray.getJSONObject(i);
                    quantity = new ProductQuantity(quantityObject);
                } catch (JSONException e) {
                    //skip entries that can't be parsed
                    quantity = null;
                }
                if (quantity != null) {
                    quantityList.add(quantity);
                }
            }
        } catch (JSONException e) {
            //empty quantities list.
        }
    }

    /**
     * Private utility function to read String data from the JSON object.  Eliminates some
     * boilerplate code and makes the other functions more readable.
     *
     * @param productJson  JSON object containing product details.
     * @param key  The key to read, e.g. "Brand".
     * @return     The String value assigned to the key, or null if it does not exist.
     */
    private String readString(JSONObject productJson, String key) {
        // An absent key, or one set to JSON null, gives null instead of an exception.
        String value = null;
        try {
            if (!productJson.isNull(key))
                value = productJson.getString(key);
        } catch (JSONException e) {
            //not an error
        }
        return value;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public boolean isCertified() {
        return certified;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getBrand() {
        return brand;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getBrandOwner() {
        return brandOwner;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getProductName() {
        return productName;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getSubBrand() {
        return subBrand;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getDescription() {
        return description;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getColor() {
        return color;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getFlavor() {
        return flavor;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getScent() {
        return scent;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getSize() {
        return size;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @Nullable String getImageUrl() {
        return imageUrl;
    }

    /**
     * @removed Internal API for accessor methods.
     */
    public @NonNull List<ProductQuantity> getQuantityList() {
        // Returns the list held by this object, not a copy.
        return quantityList;
    }


    /**
     * This is an inner class, so the public constructor needs an enclosing ProductDetail instance.
     */
    public class ProductQuantity {
        public @NonNull String mValue;
        public @NonNull String mUnit;

        /**
         * @removed Internal API for accessor methods.
         */
        public ProductQuantity(@NonNull String value, @NonNull String unit) {
            this.mValue = value;
            this.mUnit = unit;
        }

        /**
         * Throws when Value or Unit is missing; the outer constructor relies on this to skip the
         * entry.
         */
        ProductQuantity(@NonNull JSONObject quantityJson) throws JSONException {
            this.mValue = quantityJson.getString("Value");
            this.mUnit = quantityJson.getString("Unit");
        }
    }
}
