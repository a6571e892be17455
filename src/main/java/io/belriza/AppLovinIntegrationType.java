/*
 * Selects the AppLovin integration: tracking of AppLovin's fullscreen ad activity, or the ad
 * revenue events of AppLovin MAX.
 */
package io.belriza;

public enum AppLovinIntegrationType {
    APP_LOVIN,
    APP_LOVIN_MAX,
}
