/*
 * LoggerFields that can be extended one key/value pair at a time.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface LoggerFieldsBuilder extends LoggerFields {
    @NonNull
    LoggerFieldsBuilder with(@NonNull String key, @NonNull String value);
}
