/*
 * Declares getExtraProperties in Java, so that Kotlin callers can read it as the property
 * extraProperties on any ad (BaseAd and its subclasses override it).
 */
package adinfo;

import kotlin.Pair;

public abstract class AdInfoSource {
    public abstract Pair<String, Object>[] getExtraProperties();
}
