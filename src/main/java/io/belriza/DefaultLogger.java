/*
 * Logger used when the app sets none: writes to android.util.Log under the tag "BelriZa", with the
 * structured fields appended to the message. Metrics are logged at debug level.
 */
package io.belriza;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Sends every log level and each metric to android.util.Log under one fixed tag, turning the
 * message and its fields into one string through format. The error overload with a throwable
 * passes it on to Log.e, so the stack trace is printed too, and metrics become debug lines.
 * getFallback returns this same logger, so there is nothing further to fall back to.
 */
public class DefaultLogger implements Logger {
    private static final String TAG = "BelriZa";

    @Override
    public void debug(@NonNull String message, LoggerFields... fields) {
        Log.d(TAG, format(message, fields));
    }

    @Override
    public void info(@NonNull String message, LoggerFields... fields) {
        Log.i(TAG, format(message, fields));
    }

    @Override
    public void warn(@NonNull String message, LoggerFields... fields) {
        Log.w(TAG, format(message, fields));
    }

    @Override
    public void error(@NonNull String message, LoggerFields... fields) {
        Log.e(TAG, format(message, fields));
    }

    @Override
    public void error(@NonNull String message, @NonNull Throwable throwable, LoggerFields... fields) {
        Log.e(TAG, format(message, fields), throwable);
    }

    @Override
    public void publishMetric(@NonNull Metric metric, double value, LoggerFields... fields) {
        // A metric with value 2.5 whose unit label is "ms" is logged as "metric " plus its metric
        // name, then "=2.5 ms", then any fields.
        Log.d(TAG, format("metric " + metric.getMetric() + "=" + value + " " + metric.getUnit().getLabel(), fields));
    }

    @NonNull
    @Override
    public Logger getFallback() {
        return this;
    }

    private static String format(String message, LoggerFields... fields) {
        // With no fields, or a null array, the message is returned as it is, without building a
        // new string.
        if (fields == null || fields.length == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder(message);
        for (LoggerFields f : fields) {
            // Null entries in the varargs are skipped; each other entry is appended after one
            // space, in whatever form its map's toString gives.
            if (f != null) {
                sb.append(' ').append(f.getFields());
            }
        }
        return sb.toString();
    }
}
