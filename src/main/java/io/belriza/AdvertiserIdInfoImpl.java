/*
 * AdvertiserIdInfo with the values read from Google Play services' advertising id client when the
 * app has it, or a null id when it does not.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.Nullable;

final class AdvertiserIdInfoImpl implements AdvertiserIdInfo {
    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    @Nullable private final String advertiserId;
    private final boolean limitedAdTracking;

    AdvertiserIdInfoImpl(@Nullable String advertiserId, boolean limitedAdTracking) {
        this.advertiserId = advertiserId;
        this.limitedAdTracking = limitedAdTracking;
    }

    /**
     * Asks the advertising id client through reflection, as the class is only present when the
     * app ships Play services. Blocks, so it must not run on the main thread.
     */
    static AdvertiserIdInfoImpl read(Context context) throws Exception {
        Class<?> client;
        try {
            client = Class.forName(CLIENT_CLASS);
        } catch (ClassNotFoundException e) {
            return new AdvertiserIdInfoImpl(null, false);
        }
        Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        if (info == null) {
            return new AdvertiserIdInfoImpl(null, false);
        }
        boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        String id = (String) info.getClass().getMethod("getId").invoke(info);
        return new AdvertiserIdInfoImpl(limited ? null : id, limited);
    }

    @Nullable
    @Override
    public String getAdvertiserId() {
        return advertiserId;
    }

    @Override
    public boolean isLimitedAdTracking() {
        return limitedAdTracking;
    }
}
