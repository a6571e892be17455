/*
 * A completable AsyncFuture that settles once, with a value (resolve) or an error (reject).
 * Settling wakes threads blocked in get, runs the registered callbacks on the settling thread and
 * resumes suspended awaiters. Later resolve or reject calls are ignored.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class AsyncPromise<T> implements AsyncFuture<T> {
    /**
     * All awaitOrNull timeouts share this one daemon thread, so pending timeouts do not keep the
     * JVM alive. A scheduled timeout is not removed when the future settles first; it still fires
     * and finds resumed already set.
     */
    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "belriza-await-timeout");
        t.setDaemon(true);
        return t;
    });

    /**
     * Counted down once, by the settle call that wins; both get overloads block on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Callback<T>> callbacks = new ArrayList<>();
    /**
     * settled, cancelled, value, error and callbacks are read and written under this object's
     * monitor.
     */
    private boolean settled;
    private boolean cancelled;
    private T value;
    private Throwable error;

    public void resolve(@Nullable T value) {
        settle(value, null, false);
    }

    public void reject(@NonNull Throwable error) {
        settle(null, error, false);
    }

    /**
     * Returns true only for the call that settles the future; cancel passes this result on.
     */
    private boolean settle(T value, Throwable error, boolean cancel) {
        List<Callback<T>> toRun;
        synchronized (this) {
            if (settled) {
                return false;
            }
            settled = true;
            cancelled = cancel;
            this.value = value;
            this.error = error;
            // The callbacks are copied under the lock and run after it is released. A callback can
            // then call back into this promise without blocking on the monitor.
            toRun = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        // The latch is released before the callbacks run, so threads in get do not wait on slow
        // callbacks.
        done.countDown();
        for (Callback<T> callback : toRun) {
            callback.onComplete(value, error);
        }
        return true;
    }

    @Override
    public void registerCallback(@NonNull Callback<T> callback) {
        synchronized (this) {
            if (!settled) {
                callbacks.add(callback);
                return;
            }
        }
        // Once the promise is settled, the callback runs at once on the calling thread.
        callback.onComplete(value, error);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling stores a CancellationException as the error, so callbacks see it as a
        // failure.
        return settle(null, new CancellationException("cancelled"), true);
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return settled;
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        done.await();
        return result();
    }

    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("not completed within " + timeout + " " + unit);
        }
        return result();
    }

    private synchronized T result() throws ExecutionException {
        if (cancelled) {
            // A cancelled future throws its CancellationException as it is, not wrapped in an
            // ExecutionException.
            throw (CancellationException) error;
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }

    /**
     * Returns the value at once when settled (throwing the error of a failed future), else
     * suspends until the future settles.
     */
    @Nullable
    @Override
    public Object await(@NonNull Continuation<? super T> completion) {
        synchronized (this) {
            if (settled) {
                if (error != null) {
                    // The stored error is thrown unwrapped, so await rethrows the original
                    // exception, unlike awaitOrNull, which wraps it.
                    throw sneaky(error);
                }
                return value;
            }
        }
        // Intercepting makes the resume go through the coroutine's dispatcher instead of running
        // on the settling thread.
        Continuation<? super T> continuation = IntrinsicsKt.intercepted(completion);
        // A success is passed as the raw value, and a failure as the result object built by
        // createFailure, which resumeWith expects.
        registerCallback((result, failure) -> continuation.resumeWith(failure != null ? ResultKt.createFailure(failure) : result));
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    /**
     * Like await, but yields null when the future has not settled within the timeout; a failed
     * future gives an ExecutionException.
     */
    @Nullable
    @Override
    public Object awaitOrNull(long timeout, @NonNull TimeUnit unit, @NonNull Continuation<? super T> completion) throws ExecutionException {
        synchronized (this) {
            if (settled) {
                return result();
            }
        }
        Continuation<? super T> continuation = IntrinsicsKt.intercepted(completion);
        AtomicBoolean resumed = new AtomicBoolean(false);
        // Timeout and settling race; the first to flip resumed resumes the continuation, so it
        // resumes once. Resuming with null yields a null result.
        TIMEOUTS.schedule(() -> {
            if (!resumed.getAndSet(true)) {
                continuation.resumeWith(null);
            }
        }, timeout, unit);
        registerCallback((result, failure) -> {
            if (!resumed.getAndSet(true)) {
                // A failure arriving through the callback is wrapped in an ExecutionException,
                // matching what result() throws when the future was already settled.
                continuation.resumeWith(failure != null ? ResultKt.createFailure(new ExecutionException(failure)) : result);
            }
        });
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
