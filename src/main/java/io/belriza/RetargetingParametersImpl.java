/*
 * RetargetingParameters holding a URL and its query parameters.
 */
package io.belriza;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores a URL and a read-only copy of a parameter map; queryParameters builds such a map from a
 * URL's query string. toString shows only the URL.
 */
class RetargetingParametersImpl implements RetargetingParameters {
    @NonNull private final Uri uri;
    @NonNull private final Map<String, String> parameters;

    RetargetingParametersImpl(@NonNull Uri uri, @NonNull Map<String, String> parameters) {
        this.uri = uri;
        // Copying into a new LinkedHashMap keeps the caller's order and ignores later changes to
        // the caller's map; the unmodifiable wrapper stops callers of getParameters from changing
        // it.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * Takes every query parameter of the URL (the first value of a repeated name).
     */
    @NonNull
    static Map<String, String> queryParameters(@NonNull Uri uri) {
        Map<String, String> parameters = new LinkedHashMap<>();
        // Opaque URIs such as "mailto:x" have no parsed query, and getQueryParameterNames throws
        // for them, so they give an empty map.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                // Names whose value comes back null are left out, so the map never holds null
                // values.
                if (value != null) {
                    parameters.put(name, value);
                }
            }
        }
        return parameters;
    }

    @NonNull
    @Override
    public Uri getUri() {
        return uri;
    }

    @NonNull
    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
