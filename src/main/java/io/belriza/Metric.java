/*
 * Describes a named metric with a unit and a fixed set of default dimensions, and acts as a
 * LoggerFields so that those dimensions can also be passed as structured log fields. The
 * package-private constructors all lead to the three-argument one, with no dimensions and COUNT as
 * the defaults.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Metric implements LoggerFields
{
    private final String metric;
    private final Map defaultDimensions;

    private final MetricUnit unit;

    Metric(final String metric) {
        this(metric, Collections.emptyMap(), MetricUnit.COUNT);
    }

    /**
     *
     * @return the default dimensions of the metric.
     */
    @NonNull
    public Map<String, String> getDefaultDimensions() {
        return defaultDimensions;
    }

    @Override
    @NonNull
    public Map<String, String> getFields()
    {
        // Fields and default dimensions are the same map, so passing a metric as fields logs its
        // dimensions.
        return getDefaultDimensions();
    }


    @NonNull
    public String getMetric()
    {
        return metric;
    }

    @NonNull
    public MetricUnit getUnit() {
        return unit;
    }

    Metric(
        final String metric,
        final MetricUnit unit
    )
    {
        this(metric, Collections.emptyMap(), unit);
    }

    Metric(
            final String metric,
            final Map defaultDimensions,
            final MetricUnit unit)
    {
        this.metric = metric;
        // The caller's map must not be null. A non-empty map is copied into an unmodifiable map,
        // so later changes to the caller's map cannot alter the metric. An empty map is replaced
        // by the shared immutable empty map.
        this.defaultDimensions = defaultDimensions.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(defaultDimensions));
        this.unit = unit;
    }
}
