/*
 * Former hook for shortening affiliate links; the SDK ignores it.
 */
package io.belriza;

/**
 * @deprecated The url shortener is not needed anymore.
 */
@Deprecated
public interface UrlShortener {
}
