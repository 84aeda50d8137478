package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.internal.metrics.CpmPayloadCheck;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed resolve response: the payload, its content items, an optional product detail, and the
 * ServiceId used as the correlation key.
 */
public class ResolvedContent
   {
    private final List<ContentItem> contentItems = new ArrayList<>();
    private Payload payload;
    private String correlationKey;
    private ProductDetail productDetail;
    private String rawJson;

    /**
     * Extracts the values from a JSON object and populates this ResolvedContent object.
     *
     * @param serverResponse The JSON representation of the server object.
     * @throws ResolvedContentException  Throws if an error occurs processing the corresponding JSON.
     */
    private void parseJson(@Nullable String serverResponse) throws ResolvedContentException
        {
        // A null response leaves the item list empty and the correlation key, raw JSON and product
        // detail null.
        if (serverResponse != null)
            {
            JSONObject responseJSON;

            try
                {
                responseJSON = new JSONObject(serverResponse);
                }
            catch (JSONException e)
                {
                e.printStackTrace();
                throw new ResolvedContentException("Error parsing JSON");
                }

            String encodedPayload = responseJSON.optString("PayloadPath", "");
            // The payload is taken from PayloadPath after normalizing. The constructor that takes
            // a payload overwrites it afterwards.
            payload = new Payload(CpmPayloadCheck.normalize(encodedPayload));
            String result = responseJSON.optString("Result", "");
            // The raw PayloadPath is used only to reject a response that has none.
            String payloadURI = responseJSON.optString("PayloadPath", "");

            // Snag service ID for correlation
            correlationKey = responseJSON.optString("ServiceId", "");

            // A missing ServiceId is reported as blank.
            if (StringUtils.isNullOrEmpty(correlationKey))
                {
                // Guards against null, so a response without ServiceId gives a blank key rather
                // than null.
                correlationKey = "";
                }

            // Keep the raw response JSON
            this.rawJson = serverResponse;

            JSONArray payoffs = responseJSON.optJSONArray("Payoffs");

            // Result, PayloadPath and a non-empty Payoffs array are all required. A response
            // missing any of them fails as a whole.
            if (result.isEmpty() || (payoffs == null) || payloadURI.isEmpty() || (payoffs.length() == 0))
                {
                throw new ResolvedContentException("No json or payoffs");
                }

            for (int i = 0; i < payoffs.length(); i++)
                {
                JSONObject payoff;
                try
                    {
                    payoff = (JSONObject) payoffs.get(i);
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    throw new ResolvedContentException(("Error getting payoff"));
                    }

                ContentItem contentItem = new ContentItem(payoff, payload);
                if (contentItem.getCategory() == ContentItem.Category.SmartLabel)
                    {
                    // SmartLabel items go to the front, most recent first. Example: payoffs A, S1,
                    // B, S2, where S marks SmartLabel, give S2, S1, A, B.
                    contentItems.add(0, contentItem);
                    }
                else
                    {
                    contentItems.add(contentItem);
                    }
                }

            // Check if there's any product detail
            try
                {
                // A missing or non-object ProductDetails gives null, which
                // getIsProductDetailAvailable reports as false.
                JSONObject productDetailJson = responseJSON.getJSONObject("ProductDetails");
                productDetail = new ProductDetail(productDetailJson);
                }
            catch (JSONException e)
                {
                // Empty product details, represent it as null.
                productDetail = null;
                }
            }
        }


    /**
     * Creates a ResolvedContent object from the raw JSON returned by the service, and the
     * {@link Payload} that produced it.
     *
     * @param payload       The payload that produced this response.
     * @param json          Raw JSON describing resolved content for the payload.
     * @throws ResolvedContentException              Throws if there is an error parsing the JSON.
     */
    public ResolvedContent(@NonNull Payload payload, @Nullable String json) throws ResolvedContentException
        {
        // Parsing runs first, so the given payload replaces the one read from PayloadPath.
        parseJson(json);
        this.payload = payload;
        }

    /**
     * Creates a ResolvedContent object from the raw JSON returned by the service. Extracts the
     * payload from the raw JSON.
     *
     * @param json          Raw JSON describing resolved content for the payload.
     * @throws ResolvedContentException             Throws if there is an error parsing the JSON.
     * @hide -- Internal Use only
     */
    public ResolvedContent(@NonNull String json) throws ResolvedContentException
        {
        // The payload comes only from the PayloadPath in the JSON.
        parseJson(json);
        }


    /**
     * Constructor for ResolvedContents from individual content fields.  Used for testing.
     *
     * @param payload The payload.
     * @param title  Content title.
     * @param subTitle  Content subtitle.
     * @param thumbnailUrl  URL to thumbnail image.
     * @param content  Content text.
     * @hide
     */
    public ResolvedContent(@NonNull Payload payload, @Nullable String title, @Nullable String subTitle, @Nullable String thumbnailUrl,
            @Nullable String content)
        {
        // The correlation key, raw JSON and product detail stay null with this constructor.
        this.payload = payload;
        ContentItem contentItem = new ContentItem(title, subTitle, thumbnailUrl, content, payload);
        contentItems.add(contentItem);

        }

    /**
     * Constructor for ResolvedContents from individual content fields.  Used for offline results.
     *
     * @param payload   Payload.
     * @param title  Content title.
     * @param subTitle  Content subtitle.
     * @param thumbnailUrl  URL to thumbnail image.
     * @param content  Content text.
     * @param correlationKey   Correlation key, serviceId.
     * @param isSynthesized  Flag indicating synthesized content
     * @hide -- Internal Use Only
     */
    public ResolvedContent(@NonNull Payload payload, @Nullable String title, @Nullable String subTitle, @Nullable String thumbnailUrl,
           @Nullable String content, @Nullable String correlationKey, boolean isSynthesized)
        {
        this.payload = payload;
        this.correlationKey = correlationKey;
        ContentItem contentItem = new ContentItem(title, subTitle, thumbnailUrl, content, isSynthesized, payload);
        contentItems.add(contentItem);
        }


    /**
     * Gets the {@link ContentItem}s in this ResolvedContent.
     *
     * @return A List of the {@link ContentItem}s in this ResolvedContent.
     */
    public @NonNull List<ContentItem> getContentItems()
        {
        // Returns the list held by this object, not a copy.
        return contentItems;
        }

    /**
     * Gets the {@link ContentItem}s associated with a given category.  May return null if no
     * items were found of that category.
     *
     * @return A List of the {@link ContentItem}s in this ResolvedContent of the given category.
     */
    public @Nullable List<ContentItem> getContentItemsForCategory(@NonNull ContentItem.Category category)
        {
        // Stays null, not an empty list, when no item matches.
        List<ContentItem> results = null;
        for (ContentItem item : contentItems)
            {
            if (item.getCategory() == category)
                {
                if (results == null)
                    {
                    results = new ArrayList<>();
                    }
                results.add(item);
                }
            }
        return results;
        }

    /**
     * Gets the payload for this ResolvedContent.
     *
     * @return the payload for this ResolvedContent.
     */
    public @NonNull Payload getPayload()
        {
        return payload;
        }

    /**
     * Gets the correlation key for this ResolvedContent
     * <p/>
     * The correlation key is the serviceId from the lookup response.
     * It is blank if the response carried no serviceId.
     *
     * @return correlation key for this ResolvedContent
     */
    public @Nullable String getCorrelationKey()
        {
        return correlationKey;
        }

    /**
     * Gets the raw JSON string this content was parsed from, or NULL if
     * no JSON was captured.
     *
     * @return  A string containing the raw server response JSON, if available.
     * @hide
     */
    public @Nullable String getRawJson()
        {
        return rawJson;
        }

    /**
     * Returns true if ProductDetail is available for this payload.
     *
     * @return True if ProductDetail is available, false if it is not
     */
    public boolean getIsProductDetailAvailable() {
        return productDetail != null;
    }

    /**
     * Gets the product detail entry for this resolved content.
     *
     * @return  A {@link ProductDetail} object for this item, or null if none is available to show.
     */
    public @Nullable ProductDetail getProductDetail() {
        return productDetail;
    }
}
