/*
 * Groups the two base time units; each wraps the Unit constant of the same name and uses it for
 * toString.
 */
package io.belriza;

import androidx.annotation.NonNull;

/**
 * The base time units.
 */
public enum TimeUnitGroup {
    /**
     * A milliseconds unit that represents one thousandth of a second.
     */
    MILLISECONDS(Unit.MILLISECONDS),
    /**
     * A seconds unit representing one second.
     */
    SECONDS(Unit.SECONDS);

    @NonNull
    private final Unit base;

    TimeUnitGroup(final Unit base) {
        this.base = base;
    }

    Unit getBase() {
        return base;
    }

    /**
     * The text comes from the wrapped Unit, not from this constant's name.
     */
    @Override
    public String toString() {
        return base.toString();
    }
}
