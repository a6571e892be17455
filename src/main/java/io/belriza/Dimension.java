/*
 * Lists the dimensions an AppEvent can carry. Each one is sent under its lowercase name, so
 * JT_ACTION is sent as "jt_action".
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.Locale;

public enum Dimension {
    JT_ACTION,
    JT_AD_BUNDLE_ID,
    JT_AD_INSTANCE_NAME,
    JT_AD_NETWORK,
    JT_AD_PLACEMENT,
    JT_AD_SDK,
    JT_AD_SEGMENT,
    JT_AD_UNIT,
    JT_AD_TEST_GROUP,
    JT_METHOD,
    JT_PROGRESSION_1,
    JT_PROGRESSION_2,
    JT_PROGRESSION_3,
    JT_PRODUCT_ID,
    JT_TOKEN,
    JT_PRODUCT_TYPE,
    JT_ITEM_TYPE,
    JT_ITEM_NAME,
    JT_ITEM_ID,
    ;

    @NonNull
    String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
