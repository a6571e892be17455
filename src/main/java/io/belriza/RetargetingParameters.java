/*
 * Parameters parsed from a URL that can be used to re-attribute the user: the URL itself and its
 * query parameters.
 */
package io.belriza;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Map;

public interface RetargetingParameters {
    /**
     * @return the URL the parameters come from.
     */
    @NonNull
    Uri getUri();

    /**
     * @return the query parameters of the URL, by name.
     */
    @NonNull
    Map<String, String> getParameters();
}
