/*
 * Tests of billing notices and error reports: a retrieved ad's notice reaches the billing tracker
 * stand-in; a refused notice is kept and retried at ad-type events until its third failed retry;
 * offline nothing is retried and a restart sends what was kept; an error logged with an exception
 * is reported once.
 */
package io.privonor.wave.ads

import io.privonor.wave.AdLogger
import io.privonor.wave.RequestHeaders
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.ad.AdType
import io.privonor.wave.repo.BillingRepository
import io.privonor.wave.sdk.PrivonorInitializationListener
import io.privonor.wave.sdk.PrivonorWave
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val standIns = WaveStandIns()

    @Before
    fun setUp() = standIns.start()

    @After
    fun tearDown() = standIns.stop()

    private fun pending(): Set<String> =
        ServiceRegistry.instance.prefs.getStringSet("io.privonor.wave.BILLING_REQUEST", emptySet())

    private fun loadAd(placementId: String) {
        val listener = RecordingAdListener()
        PrivonorWave.loadInterstitialAd(placementId, listener)
        awaitMain { listener.done }
    }

    private fun adTypeEvent() = ServiceRegistry.instance.adStateNotifier.notifyAdType(AdType.INTERSTITIAL)

    @Test
    fun retrievedAdSendsItsBillingNotice() {
        loadAd("billing-1")

        awaitMain { standIns.billing.getNotices().isNotEmpty() }
        val notice = standIns.billing.getNotices().single()
        assertEquals("billing:" + notice.tracking.auction.id, notice.billing!!.utf8())
        assertNotNull(notice.timestamp)
        assertEquals(standIns.app.packageName, notice.tracking.package_name)
        assertEquals(RequestHeaders.SDK_VERSION, notice.tracking.sdk_version)
    }

    @Test
    fun refusedNoticeIsRetriedAndDroppedAfterTheThirdFailedRetry() {
        standIns.billing.failing = true
        loadAd("billing-2")
        awaitMain { pending().size == 1 }
        val prefs = ServiceRegistry.instance.prefs

        for (retry in 1..3) {
            adTypeEvent()
            awaitMain { standIns.billing.attempts == retry + 1 }
            awaitMain { if (retry < 3) pending().size == 1 && prefs.getInt(auctionId(), 0) == retry else pending().isEmpty() }
        }
        adTypeEvent()
        awaitCpu()
        awaitCpu()
        assertEquals(4, standIns.billing.attempts)
        assertTrue(standIns.billing.getNotices().isEmpty())
    }

    /** The auction of the one kept notice, read through the converter the SDK uses. */
    private fun auctionId(): String = ServiceRegistry.instance.json
        .fromJson(BillingRepository.PendingRequestInfo::class.java, pending().single())!!
        .request.tracking.auction.id

    @Test
    fun offlineNothingIsRetriedAndARestartSendsTheKeptNotice() {
        standIns.billing.failing = true
        loadAd("billing-3")
        awaitMain { pending().size == 1 }
        standIns.billing.failing = false
        standIns.offline()

        adTypeEvent()
        awaitCpu()
        awaitCpu()
        assertEquals(1, standIns.billing.attempts)
        assertEquals(1, pending().size)

        // a new process of the same app, back online
        standIns.online()
        ServiceRegistry.reset()
        PrivonorWave.initialize(standIns.app, null as String?, null as PrivonorInitializationListener?)
        awaitMain { standIns.billing.getNotices().size == 1 }
        awaitMain { pending().isEmpty() }
    }

    private fun failure() = IllegalStateException("boom")

    @Test
    fun errorLoggedWithAnExceptionIsReportedOnce() {
        // the same error twice: same category, message, exception type and origin
        AdLogger.error(AdLogger.LogCategory.Load, "Something broke", failure())
        AdLogger.error(AdLogger.LogCategory.Load, "Something broke", failure())

        awaitMain { standIns.billing.getErrorReports().isNotEmpty() }
        Thread.sleep(200)
        val report = JSONObject(standIns.billing.getErrorReports().single())
        assertEquals("error", report.getString("level"))
        val exception = report.getJSONObject("exception").getJSONArray("values").getJSONObject(0)
        assertEquals("IllegalStateException", exception.getString("type"))
        assertEquals("boom", exception.getString("value"))
        assertEquals("hashed-user", report.getJSONObject("user").getString("id"))
    }
}
