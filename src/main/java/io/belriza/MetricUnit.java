/*
 * Lists the units a Metric can be reported in, and gives each constant a fixed label string that
 * getLabel returns. The plain units COUNT, SECONDS and MILLISECONDS have bare labels. The grouped
 * variants combine a base unit with an average, maximum or minimum aggregation, and their labels
 * start with Unit.
 */
package io.belriza;

import androidx.annotation.NonNull;

/**
 * Supported units.
 */
public enum MetricUnit
{
    /**
     * A count of one.
     */
    COUNT("Count"),
    /**
     * A unit duration of one second.
     */
    SECONDS("Seconds"),
    /**
     * A unit duration of one millisecond.
     */
    MILLISECONDS("Milliseconds"),

    /**
     * A count of one. Grouped as an average.
     */
    COUNT_AVERAGE("UnitCountAverage"),
    /**
     * A count of one. Grouped as a maximum.
     */
    COUNT_MAXIMUM("UnitCountMaximum"),
    /**
     * A count of one. Grouped as a minimum.
     */
    COUNT_MINIMUM("UnitCountMinimum"),

    /**
     * A unit duration of one second. Grouped as an average.
     */
    SECONDS_AVERAGE("UnitSecondsAverage"),
    /**
     * A unit duration of one second. Grouped as a maximum.
     */
    SECONDS_MAXIMUM("UnitSecondsMaximum"),
    /**
     * A unit duration of one second. Grouped as a minimum.
     */
    SECONDS_MINIMUM("UnitSecondsMinimum"),

    /**
     * A unit duration of one millisecond. Grouped as an average.
     */
    MILLISECONDS_AVERAGE("UnitMillisecondsAverage"),
    /**
     * A unit duration of one millisecond. Grouped as a max.
     */
    MILLISECONDS_MAXIMUM("UnitMillisecondsMaximum"),
    /**
     * A unit duration of one millisecond. Grouped as a minimum.
     */
    MILLISECONDS_MINIMUM("UnitMillisecondsMinimum");

    /**
     * Set once in the constructor; every declared constant passes a literal, so this label is
     * never null.
     */
    @NonNull private final String unit;

    MetricUnit(final String unit) {
        this.unit = unit;
    }

    /**
     * Returns the unit string of this metric unit.
     *
     * @return the unit string
     */
    public String getLabel() {
        // Returns the declared label, not the enum name: "Count" for COUNT, "UnitSecondsMaximum"
        // for SECONDS_MAXIMUM.
        return unit;
    }
}
