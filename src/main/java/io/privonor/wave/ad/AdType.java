/*
 * Lists the three ad kinds and maps each one to a placement type; getEntries returns one list of
 * the constants, built once when the class loads.
 */
package io.privonor.wave.ad;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import io.privonor.wave.api.shared.placement.v1.PlacementType;

import org.jetbrains.annotations.NotNull;

public enum AdType {
    VIDEO_REWARDED, INTERSTITIAL, BANNER;

    // Cached list of all constants, built once from values().
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AdType> getEntries() {
        return ENTRIES;
    }

    @NotNull
    public final PlacementType toPlacementType() {
        switch (this) {
            case VIDEO_REWARDED:
                return PlacementType.VIDEO_REWARDED;
            case INTERSTITIAL:
                // INTERSTITIAL maps to the VIDEO_INTERSTITIAL placement, not to a placement of the
                // same name.
                return PlacementType.VIDEO_INTERSTITIAL;
            case BANNER:
                return PlacementType.BANNER;
        }
        // Reached only when a constant has no case above, so a new constant needs its own case.
        throw new NoWhenBranchMatchedException();
    }
}
