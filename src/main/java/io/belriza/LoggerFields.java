/*
 * Structured key/value fields attached to a log line, or to a metric as its dimensions.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.Map;

public interface LoggerFields {
    @NonNull
    Map<String, String> getFields();
}
