/*
 * Lists the units an event value can carry: a count, or a duration in milliseconds or seconds.
 */
package io.belriza;

public enum Unit {
    COUNT,
    MILLISECONDS,
    SECONDS,
}
