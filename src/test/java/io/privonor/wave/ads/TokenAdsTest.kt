/*
 * Tests of the token API (PrivonorAds): bid tokens, loads from an ad token through the ad server
 * stand-in with each load failure where it arises (before initialization too), and showing with
 * its callbacks and display failures.
 */
package io.privonor.wave.ads

import android.content.Intent
import android.util.Base64
import io.privonor.wave.FullscreenAdController
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.WaveSdk
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.dsp.ads.PrivonorAds
import io.privonor.wave.dsp.ads.PrivonorAdsAdDisplayFailureException
import io.privonor.wave.dsp.ads.PrivonorAdsAdLoadFailureException
import io.privonor.wave.dsp.ads.PrivonorAdsException
import io.privonor.wave.dsp.ads.PrivonorAdsFullscreenAd
import io.privonor.wave.dsp.ads.PrivonorAdsInitializationListener
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAd
import io.privonor.wave.dsp.ads.PrivonorAdsInterstitialAdLoadListener
import io.privonor.wave.dsp.ads.PrivonorAdsReward
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAd
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAdListener
import io.privonor.wave.dsp.ads.PrivonorAdsRewardedAdLoadListener
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Runs under Robolectric so that Base64, Intent and the application's started activities work on
 * the JVM. setUp gives each test an SDK already initialized through the PrivonorAds API.
 */
@RunWith(RobolectricTestRunner::class)
class TokenAdsTest {
    /**
     * setUp starts this helper and tearDown stops it. Its app, adServer and offline() are what the
     * tests use to drive and inspect loads.
     */
    private val standIns = WaveStandIns()

    /**
     * Records the show callbacks in the order they arrive, so a test can compare the exact
     * sequence. The reward and the display failure are kept apart, and onAdDisplayFailed adds
     * nothing to calls.
     */
    private class ShowRecorder : PrivonorAdsRewardedAdListener {
        val calls = mutableListOf<String>()
        var reward: PrivonorAdsReward? = null
        // Holds only the latest display failure. Tests wait until it is non-null.
        var failure: PrivonorAdsAdDisplayFailureException? = null

        override fun onAdShown(ad: PrivonorAdsFullscreenAd) {
            calls += "shown"
        }

        override fun onAdClicked(ad: PrivonorAdsFullscreenAd) {
            calls += "clicked"
        }

        override fun onAdClosed(ad: PrivonorAdsFullscreenAd) {
            calls += "closed"
        }

        override fun onAdDisplayFailed(ad: PrivonorAdsFullscreenAd, error: PrivonorAdsAdDisplayFailureException) {
            failure = error
        }

        override fun onUserRewarded(ad: PrivonorAdsFullscreenAd, reward: PrivonorAdsReward) {
            this.reward = reward
            calls += "rewarded"
        }
    }

    @Before
    fun setUp() {
        // Passing initialize = false leaves initialization to the PrivonorAds.initialize call
        // below. Each test therefore goes through the token API's own start-up with the hash
        // "sdk-hash", which the bid-token test later reads back.
        standIns.start(initialize = false)
        var done = false
        PrivonorAds.initialize(standIns.app, "sdk-hash", object : PrivonorAdsInitializationListener {
            override fun onInitializationSucceeded() {
                done = true
            }

            override fun onInitializationFailed(error: PrivonorAdsException) {
                // Throwing from the failure callback makes setUp error out instead of waiting on
                // done, which would never turn true.
                throw AssertionError(error)
            }
        })
        // No test starts until the success callback has set done.
        awaitMain { done }
    }

    @After
    fun tearDown() = standIns.stop()

    /**
     * Requests a bid token and waits until the callback delivers it. The !! relies on that wait
     * having ended with a value.
     */
    private fun bidToken(): String {
        var token: String? = null
        PrivonorAds.getBidToken { token = it }
        awaitMain { token != null }
        return token!!
    }

    /**
     * Builds a token by hand: a JSON object with sdkVersion "1.7.0" plus the given pairs,
     * Base64-encoded without line breaks. For example, token("placementId" to "other") encodes
     * {"sdkVersion":"1.7.0","placementId":"other"}. A pair with an existing key, sdkVersion
     * included, overwrites that key.
     */
    private fun token(vararg fields: Pair<String, String>): String {
        val json = JSONObject().put("sdkVersion", "1.7.0")
        fields.forEach { (k, v) -> json.put(k, v) }
        return Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Starts an interstitial load and waits until either listener method has fired. Callers
     * destructure the result as (ad, error) and expect one side of it to be set.
     */
    private fun loadInterstitial(token: String, placementId: String): Pair<PrivonorAdsInterstitialAd?, PrivonorAdsAdLoadFailureException?> {
        var ad: PrivonorAdsInterstitialAd? = null
        var error: PrivonorAdsAdLoadFailureException? = null
        PrivonorAds.loadInterstitialAdFromToken(token, placementId, object : PrivonorAdsInterstitialAdLoadListener {
            override fun onAdLoaded(loaded: PrivonorAdsInterstitialAd) {
                ad = loaded
            }

            override fun onAdLoadFailed(e: PrivonorAdsAdLoadFailureException) {
                error = e
            }
        })
        awaitMain { ad != null || error != null }
        return ad to error
    }

    /**
     * Works like loadInterstitial, for rewarded ads.
     */
    private fun loadRewarded(token: String, placementId: String): Pair<PrivonorAdsRewardedAd?, PrivonorAdsAdLoadFailureException?> {
        var ad: PrivonorAdsRewardedAd? = null
        var error: PrivonorAdsAdLoadFailureException? = null
        PrivonorAds.loadRewardedAdFromToken(token, placementId, object : PrivonorAdsRewardedAdLoadListener {
            override fun onAdLoaded(loaded: PrivonorAdsRewardedAd) {
                ad = loaded
            }

            override fun onAdLoadFailed(e: PrivonorAdsAdLoadFailureException) {
                error = e
            }
        })
        awaitMain { ad != null || error != null }
        return ad to error
    }

    @Test
    fun bidTokenCarriesTheSdkStateAndLoadsAnAd() {
        // COPPA is set before the token is requested, so the token's coppa field must reflect it.
        PrivonorAds.setCOPPA(true)
        val token = bidToken()

        // The bid token is Base64-encoded JSON, the same format token() builds, so its fields can
        // be checked one by one.
        val state = JSONObject(String(Base64.decode(token, Base64.DEFAULT)))
        assertEquals("1.7.0", state.getString("sdkVersion"))
        assertEquals("sdk-hash", state.getString("sdkHash"))
        assertEquals(standIns.app.packageName, state.getString("packageName"))
        assertTrue(state.getBoolean("coppa"))

        val (ad, error) = loadInterstitial(token, "token-inter")
        assertEquals(null, error)
        assertEquals("token-inter", ad!!.placementId)
        assertTrue(ad.isAvailable())
        // The ad server received exactly one request, and it carried the bid token unchanged as
        // ad_token.
        assertEquals(token, standIns.adServer.getRequests().single().ad_token)
    }

    @Test
    fun rewardedAdShowsWithItsReward() {
        val (ad, _) = loadRewarded(bidToken(), "token-rewarded")
        val recorder = ShowRecorder()
        ad!!.listener = recorder

        ad.show()

        // Showing starts an activity from the application, which needs FLAG_ACTIVITY_NEW_TASK. The
        // ad id travels in the extra named by FullscreenAdController.EXTRA_AD_ID.
        val intent = shadowOf(standIns.app).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(ad.id, intent.getStringExtra(FullscreenAdController.EXTRA_AD_ID))
        // The ad stops being available as soon as show() is called, before any callback arrives.
        assertFalse(ad.isAvailable())
        // The test acts as the screen itself. It takes the ad's events from the repository and
        // fires shown and rewarded, and unregistering the ad then produces the close.
        val events = WaveSdk.getAdRepository().newRequest(ad.id, FullscreenAd.ViewType.VAST).events!!
        events.onShown()
        events.onRewarded()
        WaveSdk.getAdRepository().unregisterAd(ad.id, "session")
        // The close arrives asynchronously, so the test waits for it before checking the order of
        // calls.
        awaitMain { "closed" in recorder.calls }

        assertEquals(listOf("shown", "rewarded", "closed"), recorder.calls)
        // assertEquals compares against a freshly built PrivonorAdsReward, so it passes only if
        // that class compares by value.
        assertEquals(PrivonorAdsReward(10f, "coins"), recorder.reward)
        // already shown
        ad.show()
        // A second show of the same ad reports NotAvailable through onAdDisplayFailed rather than
        // by throwing, which is why the test waits for it.
        awaitMain { recorder.failure != null }
        assertTrue(recorder.failure is PrivonorAdsAdDisplayFailureException.NotAvailable)
    }

    @Test
    fun expiredAdFailsToShow() {
        val (ad, _) = loadInterstitial(bidToken(), "token-expiring")
        val repository = WaveSdk.getAdRepository()
        val fullscreenAd = repository.getAd(ad!!.id)!!
        // Stores the same response again with createdAt = 0, the epoch. The assertion that follows
        // shows the ad then counts as expired and is no longer available.
        repository.store(ad.id, RetrievedAd(repository.getRetrievedAd(ad.id)!!.response, createdAt = 0L), fullscreenAd)
        assertFalse(ad.isAvailable())
        val recorder = ShowRecorder()
        ad.listener = recorder

        ad.show()

        awaitMain { recorder.failure != null }
        assertTrue(recorder.failure is PrivonorAdsAdDisplayFailureException.AdExpired)
    }

    @Test
    fun screenFailureIsAShowError() {
        val (ad, _) = loadInterstitial(bidToken(), "token-broken")
        val recorder = ShowRecorder()
        ad!!.listener = recorder
        ad.show()

        // A failure reported through the events of an MRAID request must reach the listener as
        // ShowError.
        WaveSdk.getAdRepository().newRequest(ad.id, FullscreenAd.ViewType.MRAID).events!!
            .onShowFailed(IllegalStateException("no page"))

        awaitMain { recorder.failure != null }
        assertTrue(recorder.failure is PrivonorAdsAdDisplayFailureException.ShowError)
    }

    @Test
    fun loadBeforeInitializationIsNotInitialized() {
        // Resetting the registry discards the initialization done in setUp, so the load takes the
        // not-initialized path.
        ServiceRegistry.reset()
        val (_, error) = loadInterstitial(token(), "p")
        // The check uses toString, whose text begins with the failure's name followed by its
        // message in braces.
        assertTrue(error.toString().startsWith("NotInitialized { Privonor Ads SDK is not initialized."))
    }

    @Test
    fun offlineLoadIsAConnectionError() {
        // The network is cut after initialization, so the failure arises from the load itself.
        standIns.offline()
        val (_, error) = loadInterstitial(token(), "p")
        assertTrue(error is PrivonorAdsAdLoadFailureException.ConnectionError)
    }

    @Test
    fun refusedTokenIsARetrievalError() {
        // This string is not the Base64 JSON that token() produces. Its rejection must come back
        // as RetrievalError.
        val (_, error) = loadInterstitial("not-a-token", "p")
        assertTrue(error is PrivonorAdsAdLoadFailureException.RetrievalError)
    }

    @Test
    fun tokenForAnotherTypeIsAPlacementTypeMismatch() {
        // The token names the rewarded placement type while an interstitial is being loaded.
        val (_, error) = loadInterstitial(token("placementType" to "VIDEO_REWARDED"), "p")
        assertTrue(error is PrivonorAdsAdLoadFailureException.PlacementTypeMismatch)
    }

    @Test
    fun tokenForAnotherPlacementIsAPlacementIdMismatch() {
        // The token's placementId "other" does not match the requested "p".
        val (_, error) = loadRewarded(token("placementId" to "other"), "p")
        assertTrue(error is PrivonorAdsAdLoadFailureException.PlacementIdMismatch)
    }

    @Test
    fun creativeThatCannotBeCachedIsALoadError() {
        // the placeholder video is no longer taken for a video
        ShadowMediaMetadataRetriever.reset()
        // Resetting the metadata shadow makes caching the creative fail. Comparing exact classes
        // requires LoadError itself, which an is check would not enforce.
        val (_, error) = loadRewarded(token(), "p")
        assertEquals(PrivonorAdsAdLoadFailureException.LoadError::class.java, error!!::class.java)
    }
}
