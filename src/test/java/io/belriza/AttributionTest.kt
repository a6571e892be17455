/*
 * Tests of attribution, test group, deep links, retargeting, re-attribution and affiliate links
 * against the backend stand-in.
 */
package io.belriza

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import stubs.belriza.BackendServer

/**
 * The campaign link the first-open and return tests open; its utm_campaign, utm_medium and
 * utm_source values come back as the campaign, channel and partner names checked by those tests.
 */
private const val LINK = "app://promo?utm_campaign=spring&utm_medium=email&utm_source=mail"

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private val backend = TestBackend()

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    @Test
    fun anInstallWithoutCampaignDataIsOrganicAndListenersGetIt() {
        // Manual start lets the listener be registered before start sends the attribution request,
        // so the first result cannot be missed.
        val sdk = backend.build(backend.builder().setManualStart(true))
        val received = CopyOnWriteArrayList<Attribution>()
        // The listener may be called off the test thread, so results go into a copy-on-write list
        // and the count is polled.
        val subscription = sdk.registerAttributionListener { received.add(it) }
        sdk.start()
        val attribution = sdk.attribution.await5()
        assertTrue(attribution.campaign.isOrganic)
        assertEquals("organic", attribution.channel.name)
        assertEquals("install", attribution.type)
        eventually { received.size == 1 }

        // After cancel, the later deep link with campaign data must not reach this listener, so
        // the count must stay at 1.
        subscription.cancel()
        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://open?utm_campaign=summer&utm_source=net")))
        // Waiting until the link is handled, then making one more SDK round trip, leaves room for
        // a stray listener call to land before the final count.
        eventually { sdk.retargetingParameters.isDone }
        sdk.installInstanceId.await5()
        assertEquals(1, received.size)
    }

    @Test
    fun theInstallReferrerBroadcastAttributesTheInstall() {
        val sdk = backend.build(backend.builder().setManualStart(true))
        // The broadcast goes out before start, and idling the main looper runs the receiver, so
        // the referrer is held before the first attribution request.
        backend.app.sendBroadcast(Intent(BelriZaSdkImpl.INSTALL_REFERRER_ACTION)
            .putExtra("referrer", "utm_source=adnet&utm_medium=video&utm_campaign=launch&adset_id=a1"))
        shadowOf(Looper.getMainLooper()).idle()
        sdk.start()
        val attribution = sdk.attribution.await5()
        assertFalse(attribution.campaign.isOrganic)
        assertEquals("launch", attribution.campaign.name)
        assertEquals("video", attribution.channel.name)
        assertEquals("adnet", attribution.partner.name)
        assertEquals("a1", attribution.adsetId)
        assertEquals(1, attribution.campaign.id)
    }

    @Test
    fun withoutTheBroadcastReceiverTheReferrerIsNotSent() {
        // With the receiver off, the same broadcast goes unheard and the install stays organic.
        val sdk = backend.build(backend.builder().setManualStart(true).setEnableBroadcastReceiver(false))
        backend.app.sendBroadcast(Intent(BelriZaSdkImpl.INSTALL_REFERRER_ACTION)
            .putExtra("referrer", "utm_source=adnet&utm_campaign=launch"))
        shadowOf(Looper.getMainLooper()).idle()
        sdk.start()
        assertTrue(sdk.attribution.await5().campaign.isOrganic)
    }

    @Test
    fun aFailedAttributionRequestIsRetried() {
        // The first attribution request fails; TestBackend.builder sets the retry delay to 0, so
        // the retry follows at once.
        backend.server.failNextRequests(1)
        val sdk = backend.build()
        // without the retry the future would never complete
        assertTrue(sdk.attribution.await5().campaign.isOrganic)
    }

    @Test
    fun anInvalidApiTokenFailsTheAttribution() {
        val sdk = backend.build(backend.builder(token = "wrong"))
        try {
            sdk.attribution.await5()
            fail("expected a failure")
        } catch (e: ExecutionException) {
            assertTrue((e.cause as AttributionException).wasApiTokenInvalid())
        }
    }

    @Test
    fun theTestGroupIsTheOneTheBackendAssigned() {
        val sdk = backend.build()
        assertEquals(backend.installOf(sdk).testGroup, sdk.testGroupId.await5())
    }

    @Test
    fun aDeepLinkReachesTheListenersAndItsRetargetingParametersAreValidated() {
        val sdk = backend.build()
        // Attribution is settled first, so the link is handled as retargeting of an attributed
        // install, which gives the "reattribution" type checked below.
        sdk.attribution.await5()
        val links = CopyOnWriteArrayList<Uri>()
        val preliminary = CopyOnWriteArrayList<PreliminaryRetargetingParameters>()
        val confirmed = CountDownLatch(1)
        sdk.registerDeepLinkListener { links.add(it) }
        sdk.registerPreliminaryRetargetingParametersListener { preliminary.add(it) }
        sdk.registerRetargetingParametersListener { confirmed.countDown() }

        // A null intent and an intent that is not ACTION_VIEW are both ignored; the exact list
        // check below proves that neither reached the deep link listener.
        sdk.onNewIntent(null)
        sdk.onNewIntent(Intent(Intent.ACTION_MAIN))
        val uri = Uri.parse("app://promo?utm_campaign=winter&utm_medium=social&utm_source=friends&ref=x")
        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, uri))

        assertTrue(confirmed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(uri), links)
        assertEquals(uri, preliminary.single().uri)
        assertEquals(uri, sdk.preliminaryRetargetingParameters!!.uri)
        val result = sdk.preliminaryRetargetingParameters!!.validate().await5()
        assertTrue(result.isValid)
        // Validation keeps utm_campaign but drops unknown keys such as ref.
        assertEquals("winter", result.validParameters()!!.parameters["utm_campaign"])
        assertNull(result.validParameters()!!.parameters["ref"])
        assertEquals("reattribution", result.attribution.type)
        // Validated parameters also complete retargetingParameters and replace the attribution, so
        // its campaign becomes winter.
        assertEquals("winter", sdk.retargetingParameters.await5().parameters["utm_campaign"])
        assertEquals("winter", sdk.attribution.await5().campaign.name)
    }

    /** Opens the app for the first time from LINK, before a manual start or right after the start. */
    private fun firstOpenFromTheLink(manualStart: Boolean) {
        val sdk = backend.build(backend.builder().setManualStart(manualStart))
        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))
        // With manualStart true, this wait puts the link before the start call; with false, build
        // has already started the SDK, so the link arrives just after that start.
        eventually { sdk.retargetingParameters.isDone }
        sdk.start()
        val attribution = sdk.attribution.await5()
        // Either way the link counts toward a first install by a new user, not toward
        // reattribution.
        assertEquals(listOf("install", "new"), listOf(attribution.type, attribution.userType))
        assertEquals(listOf("spring", "email", "mail"), listOf(attribution.campaign.name, attribution.channel.name, attribution.partner.name))
        // The first attribution request carries the raw link, unchanged, under deep_link.
        assertEquals(LINK, backend.installOf(sdk).lastAttributionRequest!!.getString("deep_link"))
    }

    @Test
    fun aFirstOpenFromACampaignLinkBeforeAManualStartIsAttributedAsAnInstall() = firstOpenFromTheLink(true)

    @Test
    fun aFirstOpenFromACampaignLinkRightAfterTheStartIsAttributedAsAnInstall() = firstOpenFromTheLink(false)

    @Test
    fun aDeepLinkWithoutCampaignDataIsNotValidRetargeting() {
        val sdk = backend.build()
        // A link without campaign parameters still yields preliminary parameters, but validation
        // rejects them and retargetingParameters never completes.
        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://item?id=42")))
        eventually { sdk.preliminaryRetargetingParameters != null }
        val result = sdk.preliminaryRetargetingParameters!!.validate().await5()
        assertFalse(result.isValid)
        assertNull(result.validParameters())
        assertFalse(sdk.retargetingParameters.isDone)
    }

    /** Opens a campaign deep link, then leaves the app and comes back after 5 ms. */
    private fun returnAfterADeepLink(builder: SdkBuilder): BackendServer.Install {
        // An inactivity frame of 1 means the 5 ms pause below counts as inactivity, and a re-fetch
        // delay of 0 lets the second attribution request go out at once.
        val sdk = backend.build(builder.setInactivityTimeFrame(1).setReFetchReAttributionDelaySeconds(0))
        sdk.attribution.await5()
        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))
        eventually { sdk.retargetingParameters.isDone }
        sdk.stop()
        Thread.sleep(5)
        sdk.start()
        val install = backend.installOf(sdk)
        // The request sent on return is the second one; callers inspect it through
        // lastAttributionRequest.
        eventually { install.attributionRequests == 2 }
        return install
    }

    @Test
    fun aReturnAfterInactivityAsksAgainWithADeepLinkWithinTheReAttributionFrame() {
        // A wide frame still covers the link opened a moment earlier, so the return request is
        // flagged reattribution and repeats the link.
        val install = returnAfterADeepLink(backend.builder().setReAttributionTimeFrame(60_000))
        assertTrue(install.lastAttributionRequest!!.getBoolean("reattribution"))
        assertEquals(LINK, install.lastAttributionRequest!!.getString("deep_link"))
    }

    @Test
    fun aDeepLinkOlderThanTheReAttributionFrameIsNotSentAgain() {
        // With a frame of 0, the link is already too old by the time of the return, so deep_link
        // is sent as JSON null.
        val install = returnAfterADeepLink(backend.builder().setReAttributionTimeFrame(0))
        assertTrue(install.lastAttributionRequest!!.isNull("deep_link"))
    }

    @Test
    fun aReturnWithinTheInactivityTimeFrameDoesNotAskAgain() {
        val sdk = backend.build(backend.builder().setInactivityTimeFrame(60_000).setReFetchReAttributionDelaySeconds(0))
        sdk.attribution.await5()
        sdk.stop()
        sdk.start()
        // The return falls inside the long inactivity frame; the sleep gives any wrongly sent
        // request time to arrive before the count.
        Thread.sleep(100)
        assertEquals(1, backend.installOf(sdk).attributionRequests)
    }

    @Test
    fun anAffiliateLinkIsMadeForThisInstallAndChain() {
        val sdk = backend.build()
        val link = sdk.createAffiliateLink("chain-9").await5()
        assertTrue(link.startsWith(backend.server.url))
        assertEquals(sdk.installInstanceId.await5() + " chain-9", backend.server.affiliateLinkOwner(link))
    }
}
