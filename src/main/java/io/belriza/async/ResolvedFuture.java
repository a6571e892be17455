/*
 * An AsyncFuture that is complete from the start: get returns the value, callbacks run at once and
 * await returns the value without suspending.
 */
package io.belriza.async;

import androidx.annotation.Nullable;

import io.belriza.AsyncPromise;

public class ResolvedFuture<T> extends AsyncPromise<T> {
    public ResolvedFuture(@Nullable T value) {
        resolve(value);
    }
}
