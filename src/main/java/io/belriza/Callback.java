/*
 * Callback that an AsyncFuture runs once after it completes, with either the result or the error.
 */
package io.belriza;

import androidx.annotation.Nullable;

public interface Callback<T> {
    /**
     * @param result the result, or null when the future failed.
     * @param error the failure, or null when the future succeeded.
     */
    void onComplete(@Nullable T result, @Nullable Throwable error);
}
