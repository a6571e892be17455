/*
 * Extends Future with a callback run after completion and two waits that take a Kotlin
 * continuation. awaitOrNull also takes a timeout and may throw ExecutionException.
 */
package io.belriza;

import kotlin.coroutines.Continuation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AsyncFuture<T> extends Future<T> {
    /**
     * @param callback the callback to execute after completion.
     */
    void registerCallback(@NotNull Callback<T> callback);

    @Nullable
    Object await(@NotNull Continuation<? super T> completion);
    
    /**
     * The timeout is a count in the given unit, e.g. 5 with TimeUnit.SECONDS.
     */
    @Nullable
    Object awaitOrNull(long timeout, @NotNull TimeUnit unit, @NotNull Continuation<? super T> completion) throws ExecutionException;
}
