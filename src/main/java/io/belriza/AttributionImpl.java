/*
 * Attribution read from the backend's JSON answer: the campaign, channel and partner, the source
 * details, the user type, the re-download flag and the creation time (milliseconds since epoch).
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The campaign, channel and partner objects are built once in the constructor. Every other getter
 * reads the stored JSON on each call.
 */
final class AttributionImpl implements Attribution {
    private final JSONObject json;
    private final CampaignImpl campaign;
    private final ChannelImpl channel;
    private final PartnerImpl partner;

    private AttributionImpl(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject campaignJson = json.getJSONObject("campaign");
        // Each getInt, getString or getBoolean throws JSONException when its key is missing or its
        // value cannot be converted, so fromJson fails on an incomplete campaign, channel or
        // partner.
        this.campaign = new CampaignImpl(campaignJson.getInt("id"), campaignJson.getString("name"), campaignJson.getString("type"), campaignJson.getBoolean("organic"));
        JSONObject channelJson = json.getJSONObject("channel");
        this.channel = new ChannelImpl(channelJson.getInt("id"), channelJson.getString("name"), channelJson.getBoolean("incent"));
        JSONObject partnerJson = json.getJSONObject("partner");
        this.partner = new PartnerImpl(partnerJson.getInt("id"), partnerJson.getString("name"));
        // checks the remaining required fields now, so a broken answer fails here
        json.getString("type");
        json.getString("user_type");
        json.getLong("created_at");
    }

    static AttributionImpl fromJson(@NonNull JSONObject json) throws JSONException {
        return new AttributionImpl(json);
    }

    @NonNull
    JSONObject toJson() {
        // Returns the same object the getters read, so changes to it show up in their results.
        return json;
    }

    @Nullable
    private String optString(String key) {
        // isNull is true for a missing key and for an explicit JSON null, so both give null rather
        // than a string.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Deprecated
    @NonNull
    @Override
    public String getBelrizaUserId() {
        // Not checked by the constructor; a missing key gives an empty string.
        return json.optString("belriza_user_id", "");
    }

    @NonNull
    @Override
    public String getType() {
        // Not expected to fall back to an empty string, as the constructor has already required
        // type.
        return json.optString("type");
    }

    @NonNull
    @Override
    public Campaign getCampaign() {
        return campaign;
    }

    @NonNull
    @Override
    public String getUserType() {
        return json.optString("user_type");
    }

    @Override
    public boolean getRedownload() {
        // Not checked by the constructor, so a missing flag reads as false.
        return json.optBoolean("redownload", false);
    }

    @Nullable
    @Override
    public String getSourceId() {
        return optString("source_id");
    }

    @Nullable
    @Override
    public String getSourceBundleId() {
        return optString("source_bundle_id");
    }

    @Nullable
    @Override
    public String getSourcePlacement() {
        return optString("source_placement");
    }

    @Nullable
    @Override
    public String getAdsetId() {
        return optString("adset_id");
    }

    @NonNull
    @Override
    public Channel getChannel() {
        return channel;
    }

    @NonNull
    @Override
    public Date getCreatedAt() {
        // A new Date on each call. created_at was required as a long in the constructor, so
        // optLong returns that value rather than its default 0.
        return new Date(json.optLong("created_at"));
    }

    @NonNull
    @Override
    public Partner getPartner() {
        return partner;
    }

    @Override
    public String toString() {
        // Gives the stored JSON text, as toJson would.
        return json.toString();
    }

    /**
     * Holds the id and name shared by campaign, channel and partner.
     */
    private static class IdStringImpl implements IdString {
        private final int id;
        @NonNull private final String name;

        IdStringImpl(int id, @NonNull String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @NonNull
        @Override
        public String getName() {
            return name;
        }
    }

    private static final class CampaignImpl extends IdStringImpl implements Campaign {
        /**
         * This is the campaign object's own type, not the top-level type returned by getType.
         */
        @NonNull private final String type;
        private final boolean organic;

        CampaignImpl(int id, @NonNull String name, @NonNull String type, boolean organic) {
            super(id, name);
            this.type = type;
            this.organic = organic;
        }

        @NonNull
        @Override
        public String getType() {
            return type;
        }

        @Override
        public boolean isOrganic() {
            return organic;
        }
    }

    private static final class ChannelImpl extends IdStringImpl implements Channel {
        private final boolean incent;

        ChannelImpl(int id, @NonNull String name, boolean incent) {
            super(id, name);
            this.incent = incent;
        }

        @Override
        public boolean isIncent() {
            return incent;
        }
    }

    private static final class PartnerImpl extends IdStringImpl implements Partner {
        PartnerImpl(int id, @NonNull String name) {
            super(id, name);
        }
    }
}
