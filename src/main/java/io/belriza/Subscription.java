/*
 * Handle returned when a listener is registered; cancel unregisters the listener.
 */
package io.belriza;

public interface Subscription {
    /**
     * Stops delivery to the registered listener. Calling it again does nothing.
     */
    void cancel();
}
