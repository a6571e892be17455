/*
 * Describes the result of an attribution: the campaign, channel and partner behind it, optional
 * source details, the user type, a re-download flag and the creation time. Getters marked Nullable
 * may return null; all the others are marked NonNull.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

public interface Attribution {

    /**
     * deprecated - only set for backwards compatibility.
     *
     * @return ignore this value.
     */
    @Deprecated
    @NonNull String getBelrizaUserId();

    /**
     * @return The attribution type of this event
     */
    @NonNull String getType();

    /**
     * @return the described campaign
     */
    @NonNull Campaign getCampaign();

    /**
     * A non-null string, separate from the campaign type and from the attribution type.
     */
    @NonNull String getUserType();

    /**
     * @return Whether it was a re-download or not
     */
    boolean getRedownload();


    /**
     * @return The source ID
     */
    @Nullable String getSourceId();

    /**
     * @return The source app bundle_id
     */
    @Nullable String getSourceBundleId();

    /**
     * @return The source placement
     */
    @Nullable String getSourcePlacement();

    /**
     * @return optional custom adset id
     */
    @Nullable String getAdsetId();

    /**
     * @return The channel the campaign is running through
     */
    @NonNull Channel getChannel();

    /**
     * @return The date and time of the creation of this tracked facet
     */
    @NonNull Date getCreatedAt();

    @NonNull Partner getPartner();

    /**
     * Adds a type string and an organic flag to the id and name.
     */
    interface Campaign extends IdString {
        @NonNull String getType();

        boolean isOrganic();
    }

    /**
     * Shared base for the nested types, giving each an int id and a non-null name.
     */
    interface IdString {
        int getId();

        @NonNull String getName();
    }

    /**
     * Adds nothing beyond the id and name.
     */
    interface Partner extends IdString {}

    /**
     * Adds an incent flag to the id and name.
     */
    interface Channel extends IdString {
        boolean isIncent();
    }
}
