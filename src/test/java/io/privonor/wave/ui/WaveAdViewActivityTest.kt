/*
 * The fullscreen ad screen under Robolectric: a VAST ad plays its cached video with countdown,
 * skip, close and mute; an MRAID ad loads its page in a WebView; shown, clicked, rewarded, closed
 * and failed reach the showing's events; back does nothing; pausing pauses video and timer; the
 * bottom sheet opens (pausing video and timer), closes and leads to the licence page; a cached
 * install prompt shows; a launch without extras or with a missing, expired or uncached ad ends at
 * once.
 */
package io.privonor.wave.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.VideoView
import io.privonor.wave.R
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity
import io.privonor.wave.ui.license.LicenseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaveAdViewActivityTest {
    /**
     * SKIP-type video button after 5,000 ms, with the end card not hidden; the countdown
     * assertions below are computed against this 5,000 ms.
     */
    private val skipAfter5s = UIOptions(
        video = UIOptions.Video(null, UIOptions.SkipButton(UIOptions.SkipButton.SkipButtonType.SKIP, 5_000L), null),
        endCard = UIOptions.EndCard(hide = false, skipButton = null),
    )

    private fun launch(ad: FullscreenAd): ActivityController<WaveAdViewActivity> {
        // setup() brings the activity to resumed and visible; idle() then runs main-looper tasks
        // already due without moving the clock.
        val controller = Robolectric.buildActivity(WaveAdViewActivity::class.java, TestAds.intent(ad)).setup()
        idle()
        return controller
    }

    /**
     * idleFor advances the main looper's fake clock by the duration and runs each task that falls
     * due, so timers move only through these calls.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Takes the container's first child as the VideoView, so a layout putting another view first
     * breaks these helpers.
     */
    private fun video(activity: WaveAdViewActivity): ShadowVideoView =
        shadowOf(activity.binding.videoContainer.getChildAt(0) as VideoView)

    private fun countdownText(activity: WaveAdViewActivity) =
        activity.binding.countdownClose.progressTextView!!.text.toString()

    @Test
    fun vastPlaysCachedVideoWithCountdownThenSkips() {
        val ad = TestAds.vast("vast-skip", uiOptions = skipAfter5s)
        val events = TestAds.store(ad)
        val activity = launch(ad).get()

        // The player gets the cached local copy, not the file: URL the resource was built from.
        assertEquals(ad.vastContent.media.portrait!!.localPath, video(activity).videoPath)
        assertEquals(ShadowVideoView.START, video(activity).currentVideoState)
        // 1,200 ms in, 3,800 ms of 5,000 remain, which rounds up to "4"; skip is still hidden.
        idle(Duration.ofMillis(1_200))
        assertEquals("4", countdownText(activity))
        assertEquals(View.GONE, activity.binding.skipVideo.visibility)

        // 5,200 ms in total, past the 5,000 ms delay, so skip is now shown.
        idle(Duration.ofMillis(4_000))
        assertEquals(View.VISIBLE, activity.binding.skipVideo.visibility)
        activity.binding.skipVideo.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("shown", "closed"), events.calls)
    }

    @Test
    fun closeTypeSkipButtonShowsCloseThatEndsTheAd() {
        // CLOSE type shows the close button at 2,000 ms instead of skip, and hide = true keeps the
        // end card out even though one is present.
        val closeAfter2s = UIOptions(
            video = UIOptions.Video(null, UIOptions.SkipButton(UIOptions.SkipButton.SkipButtonType.CLOSE, 2_000L), null),
            endCard = UIOptions.EndCard(hide = true, skipButton = null),
        )
        val ad = TestAds.vast("vast-close", uiOptions = closeAfter2s, endCard = true)
        val events = TestAds.store(ad)
        val activity = launch(ad).get()

        // 2,100 ms just passes the 2,000 ms delay.
        idle(Duration.ofMillis(2_100))
        assertEquals(View.VISIBLE, activity.binding.close.visibility)
        assertEquals(View.GONE, activity.binding.skipVideo.visibility)
        activity.binding.close.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(View.GONE, activity.binding.endCard.visibility)
        assertEquals(listOf("shown", "closed"), events.calls)
    }

    @Test
    fun loopingVideoRestartsAtItsEndAndOffersClose() {
        val loop = UIOptions(
            video = UIOptions.Video(null, null, UIOptions.Video.CompletionType.LOOP),
            endCard = UIOptions.EndCard(hide = false, skipButton = null),
        )
        val ad = TestAds.vast("vast-loop", uiOptions = loop, endCard = true)
        TestAds.store(ad)
        val activity = launch(ad).get()

        // Firing the completion listener the activity registered simulates the video reaching its
        // end without playing it.
        video(activity).onCompletionListener.onCompletion(null)

        // LOOP restarts the video, offers close and skips the end card.
        assertEquals(ShadowVideoView.START, video(activity).currentVideoState)
        assertEquals(View.VISIBLE, activity.binding.close.visibility)
        assertEquals(View.GONE, activity.binding.endCard.visibility)
    }

    @Test
    fun muteTogglesTheVideoSound() {
        val ad = TestAds.vast("vast-mute")
        TestAds.store(ad)
        val mute = launch(ad).get().binding.mute

        mute.performClick()

        // Muted state shows as activated plus the label switching to the unmute string.
        assertTrue(mute.isActivated)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wave_unmute), mute.text.toString())
    }

    @Test
    fun rewardedVideoPlayedToItsEndRewardsThenEndCardCloses() {
        val ad = TestAds.vast("vast-reward", rewarded = true, endCard = true)
        val events = TestAds.store(ad)
        val activity = launch(ad).get()

        video(activity).onCompletionListener.onCompletion(null)

        // For a rewarded ad with an end card, completion swaps the video container for the end
        // card and reports rewarded before closed.
        assertEquals(View.VISIBLE, activity.binding.endCard.visibility)
        assertEquals(View.GONE, activity.binding.videoContainer.visibility)
        activity.binding.close.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("shown", "rewarded", "closed"), events.calls)
    }

    @Test
    fun tapOnVideoOpensClickUrl() {
        val ad = TestAds.vast("vast-click")
        val events = TestAds.store(ad)
        val activity = launch(ad).get()

        // A tap on the video container counts as an ad click: clicked is reported and the click
        // URL opens in a VIEW intent.
        activity.binding.videoContainer.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(TestAds.CLICK_URL, started.dataString)
        assertEquals(listOf("shown", "clicked"), events.calls)
    }

    @Test
    fun clickThatNoAppCanOpenKeepsTheAd() {
        val ad = TestAds.vast("vast-no-browser")
        val events = TestAds.store(ad)
        val activity = launch(ad).get()
        // With activity checking on, starting an intent no activity resolves throws; the screen
        // must survive that, stay open and still report clicked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        activity.binding.videoContainer.performClick()

        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        assertEquals(listOf("shown", "clicked"), events.calls)
    }

    @Test
    fun mraidLoadsItsPageAndLinksAreClicks() {
        val ad = TestAds.mraid("mraid-click")
        val events = TestAds.store(ad)
        val activity = launch(ad).get()
        val webView = activity.binding.webContainer.getChildAt(0) as WebView

        assertEquals(TestAds.PAGE_URL, shadowOf(webView).lastLoadedUrl)
        // true means the screen took the link over: it starts a VIEW intent with that URL and
        // reports clicked.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, TestAds.webRequest("https://shop.test/item")))

        assertEquals("https://shop.test/item", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("shown", "clicked"), events.calls)
    }

    @Test
    fun rewardedMraidRewardsAfterCountdownAndCloses() {
        val ad = TestAds.mraid("mraid-reward", rewarded = true)
        val events = TestAds.store(ad)
        val activity = launch(ad).get()
        // Close starts hidden and appears within the 5,100 ms idle below, with rewarded reported
        // before closed.
        assertEquals(View.GONE, activity.binding.close.visibility)

        idle(Duration.ofMillis(5_100))
        assertEquals(View.VISIBLE, activity.binding.close.visibility)
        activity.binding.close.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("shown", "rewarded", "closed"), events.calls)
    }

    @Test
    fun backDoesNothing() {
        val ad = TestAds.vast("vast-back")
        TestAds.store(ad)
        val activity = launch(ad).get()

        // Called directly; the screen must not finish, so back cannot leave the ad.
        activity.onBackPressed()

        assertFalse(activity.isFinishing)
    }

    @Test
    fun pauseStopsVideoAndTimerUntilResume() {
        val ad = TestAds.vast("vast-pause", uiOptions = skipAfter5s)
        TestAds.store(ad)
        val controller = launch(ad)
        val activity = controller.get()
        idle(Duration.ofMillis(1_200))

        controller.pause()
        // A 10 s idle while paused: had the timer run on, skip would show at 5,000 ms, so GONE
        // proves it stopped.
        idle(Duration.ofSeconds(10))
        assertEquals(ShadowVideoView.PAUSE, video(activity).currentVideoState)
        assertEquals(View.GONE, activity.binding.skipVideo.visibility)

        controller.resume()
        // 2,200 ms have now run in total: 2,800 ms of 5,000 remain, which rounds up to "3".
        idle(Duration.ofMillis(1_000))
        assertEquals(ShadowVideoView.START, video(activity).currentVideoState)
        assertEquals("3", countdownText(activity))
    }

    @Test
    fun bottomSheetOpensPausedClosesAndLeadsToLicences() {
        val ad = TestAds.vast("vast-sheet", uiOptions = skipAfter5s)
        TestAds.store(ad)
        val activity = launch(ad).get()

        // Opening the sheet pauses like pause() does: after a 10 s idle the video is paused and
        // skip still hidden.
        activity.binding.header.info.performClick()
        idle(Duration.ofSeconds(10))
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(ShadowVideoView.PAUSE, video(activity).currentVideoState)
        assertEquals(View.GONE, activity.binding.skipVideo.visibility)

        // The licence button starts LicenseActivity; the logo button then closes the sheet, and
        // idling lets the dismissal restart the video.
        sheet.findViewById<View>(R.id.license_button)!!.performClick()
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        sheet.findViewById<View>(R.id.logo_button)!!.performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertEquals(ShadowVideoView.START, video(activity).currentVideoState)
    }

    @Test
    fun cachedInstallPromptIsShown() {
        val prompt = TestAds.installPrompt("vast-prompt")
        val ad = TestAds.vast("vast-prompt", installPrompt = prompt)
        TestAds.store(ad)
        val activity = launch(ad).get()

        // Its WebView loads the cached prompt file's URI with params appended as the query.
        assertEquals(View.VISIBLE, activity.binding.installPromptContainer.visibility)
        val webView = activity.binding.installPromptContainer.getChildAt(0) as WebView
        assertEquals(Uri.fromFile(java.io.File(prompt.localPath!!)).toString() + "?app=game", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun launchWithoutExtrasFinishesAtOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WaveAdViewActivity::class.java)

        // Without adId and adViewType the screen finishes during setup; nothing was stored, so no
        // events are checked.
        val activity = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup().get()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredAdFailsTheShow() {
        val ad = TestAds.vast("vast-expired")
        // The stored ad counts as expired, so the show reports only failed and the screen
        // finishes.
        val events = TestAds.store(ad, expired = true)

        val activity = launch(ad).get()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("failed"), events.calls)
    }

    @Test
    fun uncachedVideoFailsTheShow() {
        val ad = TestAds.vast("vast-uncached", videoCached = false)
        val events = TestAds.store(ad)

        val activity = launch(ad).get()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("failed"), events.calls)
    }

    @Test
    fun mraidWithoutPageFailsTheShow() {
        // With no page URL the show fails.
        val ad = TestAds.mraid("mraid-empty", pageUrl = null)
        val events = TestAds.store(ad)

        val activity = launch(ad).get()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("failed"), events.calls)
    }
}
