/*
 * A Version parsed from a "major.minor.patch" name; missing or non-numeric parts read as 0.
 */
package io.belriza;

import androidx.annotation.NonNull;

/**
 * Splits the name at dots and reads the first three pieces as major, minor and patch. The name is
 * kept exactly as given and returned by getName and toString.
 */
final class VersionImpl implements Version {
    private final int major;
    private final int minor;
    private final int patch;
    @NonNull private final String name;

    VersionImpl(@NonNull String name) {
        this.name = name;
        // For "2.7" the parts are {"2", "7"}, so patch reads 0; for "1.4.0-beta" the third part
        // fails to parse and also reads 0. Parts after the third are ignored.
        String[] parts = name.split("\\.");
        this.major = part(parts, 0);
        this.minor = part(parts, 1);
        this.patch = part(parts, 2);
    }

    /**
     * Numbers beyond int range also throw NumberFormatException here and so read as 0.
     */
    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public int getPatch() {
        return patch;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
