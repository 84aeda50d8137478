package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

/**
 * One payoff from a resolve response. The category is fixed at construction from the raw title.
 * Exactly "SmartLabel" gives SmartLabel; anything else, including null, gives Default.
 */
public class ContentItem
   {
    private final String thumbnailUrl;
    private final String subTitle;
    private final String title;
    private final String content;
    private final boolean synthesized;
    private final Category category;
    private Payload payload;


    /**
     * Find the category for the ContentItem.
     *
     * @return  {@link com.talbemex.dms.resolver.ContentItem.Category} that this ContentItem belongs to.
     */
    private Category determineCategory()
        {
        Category foundCategory = ContentItem.Category.Default;
        // This is a case-sensitive match on the stored title, not on the localized text returned
        // by getTitle.
        if ((title != null) && this.title.equals("SmartLabel"))
            {
            foundCategory = Category.SmartLabel;
            }

        return foundCategory;
        }

    /**
     * Creates a ContentItem (used for testing only)
     *
     * @param title  Title entry
     * @param subTitle  Subtitle entry
     * @param thumbnailUrl  URL to thumbnail
     * @param content  Content URL entry
     * @param payload  The encoded payload
     * @hide
     */
    public ContentItem(@Nullable String title, @Nullable String subTitle, @Nullable String thumbnailUrl, @Nullable String content,
           @NonNull Payload payload)
        {
        // Fields are stored as given, nulls included. Only the JSON constructor substitutes empty
        // strings.
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.content = content;
        this.synthesized = false;
        this.payload = payload;

        category = determineCategory();
        }

    /**
     * Creates a ContentItem (used for testing only)
     *
     * @param title  Title entry
     * @param subTitle  Subtitle entry
     * @param thumbnailUrl  URL to thumbnail
     * @param content  Content URL entry
     * @param synthesized  Synthesized flag -- if the item is made up rather than retrieved
     * @param payload  The encoded payload
     * @hide
     */
    public ContentItem(@Nullable String title, @Nullable String subTitle, @Nullable String thumbnailUrl, @Nullable String content, boolean synthesized,
           @NonNull Payload payload)
        {
        this.title = title;
        this.subTitle = subTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.content = content;
        this.synthesized = synthesized;
        this.payload = payload;

        category = determineCategory();
        }

    /**
     * Creates a ContentItem from a JSON object containing the necessary data fields.
     *
     * @param payoffJSON    A case-sensitive JSONObject containing keys for "Description", "Title"
     *                      (optional), "Subtitle" (optional), "Image" (optional), and "Content".
     * @param payload       The encoded payload that produced this ContentItem
     * @hide
     */
    ContentItem(@NonNull JSONObject payoffJSON, @NonNull Payload payload)
        {
        // optString yields "" for missing keys, so every field set here is non-null.
        String desc = payoffJSON.optString("Description");
        String title = payoffJSON.optString("Title");
        String subTitle = payoffJSON.optString("Subtitle");
        String imageUrl = payoffJSON.optString("Image");

        // An empty Title falls back to Description. If both are missing, the title is "".
        this.title = (StringUtils.isNullOrEmpty(title) ? desc : title);

        this.content = payoffJSON.optString("Content");
        this.subTitle = (StringUtils.isNullOrEmpty(subTitle) ? "" : subTitle);
        this.thumbnailUrl = (StringUtils.isNullOrEmpty(imageUrl) ? "" : imageUrl);
        this.synthesized = false;
        this.payload = payload;

        CpmBase cpm = new CpmBase(payload.getPayloadString());

        // SmartLabel items carry the obscured form of the payload. A payload that is already
        // obscured is kept unchanged.
        if (this.title.equals("SmartLabel"))
            {
            // check if payload is not obscured
            if (!cpm.isObscured())
                {
                // use the obscured form of the payload
                this.payload = new Payload(cpm.getObscuredCpmPath(true));
                }
            }

        // The category depends only on the title, so the payload swap above does not change it.
        category = determineCategory();
        }

    /**
     * Gets the title of this ContentItem.
     *
     * @return  String with this title.
     */
    public @NonNull String getTitle()
        {

        // The stored "SmartLabel" marker is shown as the localized title resource instead.
        if ("SmartLabel".equals(title))
            {
            return SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
            }

        return title;
        }

    /**
     * Gets the subtitle of this ContentItem.
     *
     * @return the subtitle of this ContentItem
     */
    public @NonNull String getSubTitle()
        {
        return subTitle;
        }

    public @NonNull String getThumbnailUrl()
        {
        return thumbnailUrl;
        }

    /**
     * Gets the content URL string of this ContentItem.
     *
     * @return the content URL string of this ContentItem.
     */
    public @NonNull String getContent()
        {
        return content;
        }

    /**
     * Gets the original payload for this ContentItem.
     *
     * @return the original payload for this ContentItem.
     */
    public @NonNull Payload getPayload()
        {
        return payload;
        }

    /**
     * Indicates the content item was synthesized (e.g. offline lookup)
     *
     * @return true if synthesized
     * @hide -- Internal use only
     */
    public boolean getIsSynthesizedContent() {
        return synthesized;
    }

    /**
     * Indicates the content item represents an inactive EDMV
     *
     * @return true if inactive
     * @hide Internal use only
     */
    public boolean getIsInactiveContent() {
        // This is an exact, case-sensitive match against one fixed marker URL. Null content never
        // counts as inactive.
        return (content != null && content.compareTo("http://www.sdk-vendor.example/m/inactive-watermark") == 0);
    }

    /**
     * Enumerated Category for content items
     *
     */
    public enum Category {
        Default,
        SmartLabel
    }

    /**
     * Gets the category this ContentItem belongs to.
     *
     * @return  {@link com.talbemex.dms.resolver.ContentItem.Category} associated with this item.
     *
     */
    public @NonNull Category getCategory()
        {
        return category;
        }
    }
