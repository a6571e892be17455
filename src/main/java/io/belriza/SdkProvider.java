/*
 * Holds the process-wide current SDK: build sets it and shutdown clears it.
 */
package io.belriza;

import androidx.annotation.Nullable;

class SdkProvider {
    private static volatile BaseBelriZaSdk instance;

    @Nullable
    static BaseBelriZaSdk getInstance() {
        return instance;
    }

    static void setInstance(@Nullable BaseBelriZaSdk sdk) {
        instance = sdk;
    }

    /**
     * Clears the holder only while it still holds the given SDK.
     */
    static void clearInstance(BaseBelriZaSdk sdk) {
        synchronized (SdkProvider.class) {
            if (instance == sdk) {
                instance = null;
            }
        }
    }
}
