/*
 * Names the two screen edges a banner can be placed on. The constructor drops the numbers given to
 * the constants, so code can tell TOP and BOTTOM apart only by identity or ordinal. getEntries
 * hands out the list cached when the class loads.
 */
package io.privonor.wave.sdk.banner;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * A position for the banner.
 */
public enum PrivonorBannerPosition {
    /**
     * Banner placed at the top of the screen
     */
    TOP(1),
    /**
     * Banner placed at the bottom of the screen.
     */
    BOTTOM(2);

    // Cached list of all constants, built once from values().
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // The position value is not kept.
    PrivonorBannerPosition(int value) {}
    
    @NotNull
    public static EnumEntries<PrivonorBannerPosition> getEntries() {
        return ENTRIES;
    }
}
