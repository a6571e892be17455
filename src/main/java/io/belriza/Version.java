/*
 * Exposes a version as major, minor and patch numbers and a non-null name.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface Version {
    int getMajor();

    int getMinor();

    int getPatch();

    @NonNull String getName();
}
