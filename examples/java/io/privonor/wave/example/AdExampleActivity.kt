/*
 * Example app for the ad SDK: initializes PrivonorWave, loads and shows an interstitial, then a
 * rewarded ad, then loads and shows a banner, printing each callback. The SDK reaches its servers
 * at the manifest meta-data io.privonor.wave.BASE_URL (AdExample points it at the stand-ins).
 */
package io.privonor.wave.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import io.privonor.wave.AdException
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.sdk.banner.PrivonorBannerSize

/**
 * Each step starts from the callback of the one before: initialize, load and show the
 * interstitial, then the rewarded ad, then the banner. A load, show or initialization failure only
 * prints, so the chain stops there and done stays false.
 */
class AdExampleActivity : Activity() {
    /** Set once the last step has reported. */
    @Volatile
    var done = false
    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)

        PrivonorWave.initialize(application, "hashed-user-id", object : PrivonorInitializationListener {
            override fun onInitializationSuccess() {
                say("initialized")
                // The show step gets the placement id the SDK reports in onAdLoaded, not the id it
                // was asked for.
                PrivonorWave.loadInterstitialAd("interstitial-1", loaded("interstitial") {
                    // this@AdExampleActivity is needed here because a bare this would be the
                    // listener object. Closing the interstitial starts the rewarded load.
                    PrivonorWave.showInterstitialAd(this@AdExampleActivity, it, Shown("interstitial", ::loadRewarded))
                })
            }

            override fun onInitializationFailed(error: AdException) = say("initialization failed: ${error.message}")
        })
    }

    private fun loadRewarded() = PrivonorWave.loadRewardedAd("rewarded-1", loaded("rewarded") {
        // Inside this lambda, this is the activity, as loaded takes a plain function.
        PrivonorWave.showRewardedAd(this, it, Shown("rewarded", ::loadBanner))
    })

    /**
     * This is the last step of the chain. Its listener sets done and ends the sequence instead of
     * starting another load.
     */
    private fun loadBanner() = PrivonorWave.loadBannerAd(
        this, "banner-1", PrivonorBannerConfig(PrivonorBannerSize.MOBILE_LEADERBOARD),
        object : PrivonorBannerAdListener {
            override fun onBannerAdLoaded() {
                say("banner: loaded")
                PrivonorWave.showBannerAd("banner-1")
                // done is set right after asking for the banner to show, not once it is visible;
                // AdExample waits for visibility on its own.
                done = true
            }

            override fun onBannerAdLoadFailed(error: AdException) = say("banner: failed to load: ${error.message}")
        })

    /**
     * One listener shape serves the interstitial and the rewarded load. kind only labels the
     * printed lines.
     */
    private fun loaded(kind: String, show: (String) -> Unit) = object : PrivonorAdListener {
        override fun onAdLoaded(placementId: String) {
            say("$kind: loaded ($placementId)")
            show(placementId)
        }

        override fun onAdLoadFailed(placementId: String, error: AdException) = say("$kind: failed to load: ${error.message}")
    }

    /**
     * Both full-screen ads use this listener. next runs only from onAdClosed, so an onError ends
     * the chain.
     */
    private inner class Shown(val kind: String, val next: () -> Unit) : PrivonorRewardedAdShowListener {
        override fun onAdShown() = say("$kind: shown")
        override fun onAdClicked() = say("$kind: clicked")
        override fun onUserRewarded() = say("$kind: user rewarded")
        override fun onAdClosed() {
            say("$kind: closed")
            next()
        }

        override fun onError(error: AdException) = say("$kind: show failed: ${error.message}")
    }

    private fun say(line: String) {
        println("AdExample: $line")
        // Callbacks may arrive off the UI thread. The line is printed at once, and the TextView
        // append goes through runOnUiThread.
        runOnUiThread { text.append(line + "\n") }
    }
}
