/*
 * The app's version name and version code, as recorded on the first run of the SDK.
 */
package io.belriza.model;

import androidx.annotation.NonNull;

public final class AppVersion {
    @NonNull private final String name;
    private final long code;

    public AppVersion(@NonNull String name, long code) {
        this.name = name;
        this.code = code;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public long getCode() {
        return code;
    }
}
