/*
 * Stand-in for AppLovin's internal interstitial wrapper type (com.applovin.impl.h2_2); the integration
 * names it only as the type of AppLovinFullscreenActivity.parentInterstitialWrapper.
 */
package com.applovin.impl;

public class h2_2 {
}
