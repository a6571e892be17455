/*
 * Names the platform the SDK runs on, and pairs each constant with the label that toString
 * returns, such as "Unity; Android" for UNITY.
 */
package io.belriza;

import androidx.annotation.NonNull;

/**
 * The type of platform the SDK is running on. The framework in conjunction with the operating system.
 */
public enum PlatformType {
    ANDROID("Android"), UNITY("Unity; Android"), REACT_NATIVE("ReactNative; Android");

    @NonNull final String label;

    PlatformType(@NonNull String label) {
        this.label = label;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
