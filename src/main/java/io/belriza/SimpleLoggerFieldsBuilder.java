/*
 * LoggerFieldsBuilder backed by an insertion-ordered map; with adds to this builder and returns
 * it, so calls chain.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLoggerFieldsBuilder implements LoggerFieldsBuilder {
    private final Map<String, String> fields = new LinkedHashMap<>();

    @NonNull
    @Override
    public SimpleLoggerFieldsBuilder with(@NonNull String key, @NonNull String value) {
        fields.put(key, value);
        return this;
    }

    @NonNull
    @Override
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }
}
