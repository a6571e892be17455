package io.belriza;

import androidx.annotation.NonNull;

/**
 * Interface that allows implementing a custom logging  implementation. The SDK will use this
 * implementation for automatic logging.
 *
 * One easy implementation would be to call the adb log methods:
 *
 * <pre><code>
 * final class AndroidLogger implements Logger
 * {
 *     public void debug(@NonNull final String message, @Nullable final LoggerFields... fields)
 *     {
 *         Log.d("YOUR_LOG_TAG", message);
 *     }
 *
 *     public void info(@NonNull final String message, @Nullable final LoggerFields... fields)
 *     {
 *         Log.i("YOUR_LOG_TAG", message);
 *     }
 *
 *     public void warn(@NonNull final String message, @Nullable final LoggerFields... fields)
 *     {
 *         Log.w("YOUR_LOG_TAG", message);
 *     }
 *
 *     public void error(@NonNull final String message, @Nullable final LoggerFields... fields)
 *     {
 *         Log.e("YOUR_LOG_TAG", message);
 *     }
 *
 *     public void error(@NonNull final String message, @NonNull final Throwable throwable, @Nullable final LoggerFields... fields)
 *     {
 *         Log.e("YOUR_LOG_TAG", message, throwable);
 *     }
 *
 *     public void publishMetric(@NonNull final Metric metric, final double value, @Nullable final LoggerFields... fields)
 *     {
 *     }
 *
 *     @NonNull
 *     public Logger getFallback()
 *     {
 *         return this;
 *     }
 * }
 * </code></pre>
 *
 * An instance is handed to the SDK with {@link SdkBuilder#setLogger}.
 */
public interface Logger
{
    /**
     * Must log the message at the {@code DEBUG} level.
     * @param message a message to log
     * @param fields the fields that implement {@link LoggerFields} to log as structured fields. It is up to the implementation to format them in a structured manner.
     */
    void debug(@NonNull String message, LoggerFields... fields);

    /**
     * Must log the message at the {@code INFO} level.
     * @param message a message to log
     * @param fields the fields that implement {@link LoggerFields} to log as structured fields. It is up to the implementation to format them in a structured manner.
     */
    void info(@NonNull String message, LoggerFields... fields);

    /**
     * Must log the message at the {@code WARN} level.
     * @param message a message to log
     * @param fields the fields that implement {@link LoggerFields} to log as structured fields. It is up to the implementation to format them in a structured manner.
     */
    void warn(@NonNull String message, LoggerFields... fields);

    /**
     * Must log the message at the {@code ERROR} level.
     * @param message a message to log
     * @param fields the fields that implement {@link LoggerFields} to log as structured fields. It is up to the implementation to format them in a structured manner.
     */
    void error(@NonNull String message, LoggerFields... fields);

    /**
     * Must log the message and the stack trace of the throwable at the {@code ERROR} level.
     * @param message a message to log
     * @param throwable a {@link Throwable} from which the log must print the stack trace
     * @param fields the fields that implement {@link LoggerFields} to log as structured fields. It is up to the implementation to format them in a structured manner.
     */
    void error(@NonNull String message, @NonNull Throwable throwable, LoggerFields... fields);

    /**
     * Must publish the metric.
     * @param metric the metric
     * @param value the value of the metric
     * @param fields the fields that additionally describe the value. These will typically be added as dimensions of the metric.
     */
    void publishMetric(@NonNull Metric metric, double value, LoggerFields... fields);

    /**
     * The fallback logger for this logger.
     * @return the fallback logger to use
     */
    @NonNull
    Logger getFallback();
}
