/*
 * Sends billing notifications (BURLs) for retrieved ads to the billing tracker and keeps the ones
 * that failed so they can be sent later. initialize hooks into AdStateNotifier: each retrieved ad
 * goes through sendBurl, while startup and every ad-type event start retryPendingBurls. A failed
 * send is stored as JSON in a shared-preferences string set. A retry pass reads and clears that
 * set, resends each entry once and writes back the entries still under the attempt limit.
 * Per-auction attempt counts are stored as ints keyed by the auction id, and checkOngoing stops a
 * second pass from starting while one is running.
 */
package io.privonor.wave.repo

import android.content.Context
import io.privonor.wave.AdLogger
import io.privonor.wave.AdStateNotifier
import io.privonor.wave.AuthHeaders
import io.privonor.wave.BillingTrackerClient
import io.privonor.wave.ConnectionInfoProvider
import io.privonor.wave.JsonConverter
import io.privonor.wave.LogKeys
import io.privonor.wave.RequestHeaders
import io.privonor.wave.RpcClient
import com.squareup.moshi.JsonClass
import io.privonor.wave.SharedPrefs
import io.privonor.wave.TimestampFactory
import io.privonor.wave.TrackingParameterProvider
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.threading.cpuExecutor

internal class BillingRepository(
    private val context: Context,
    private val trackingParameterProvider: TrackingParameterProvider,
    private val billingTrackerServiceClient: BillingTrackerClient,
    private val sharedPref: SharedPrefs,
    private val adStateNotifier: AdStateNotifier,
    private val headers: RequestHeaders,
    private val connectionInfoProvider: ConnectionInfoProvider,
    private val json: JsonConverter
) {
    /**
     * True from the moment a retry pass takes the stored set until its last callback writes the
     * leftovers back.
     */
    private var checkOngoing = false
    /**
     * Makes initialize idempotent, so listeners are registered only once per instance.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) {
            return
        }

        initialized = true

        AdLogger.debug(AdLogger.LogCategory.Init, AdLogger.LogCategory.BURL, "Initializing billing service")

        // Stored BURLs from earlier sessions are retried right away rather than waiting for the
        // next ad-type event.
        retryPendingBurls()
        adStateNotifier.addAdTypeListener { retryPendingBurls() }
        adStateNotifier.addRetrievedAdListener { retrievedAd ->
            sendBurl(retrievedAd.response, retrievedAd.trackingInfo)
        }
    }

    /**
     * Builds a NotifyRequest from the ad response's billing data and fresh tracking parameters,
     * then sends it with the client's retry wrapper; only if that fails is the request persisted
     * for the later retry passes.
     */
    private fun sendBurl(response: RequestAdResponse, info: TrackingInfo) {
        val trackingParams = trackingParameterProvider.createTrackingParameters(response, info)
        val request = NotifyRequest(
            TimestampFactory.create(),
            trackingParams,
            response.bid_response.billing
        )

        AdLogger.info(
            AdLogger.LogCategory.BURL,
            AdLogger.LogCategory.Network,
            "Sending BURL request",
            LogKeys.AuctionKeys.AUCTION_ID to request.tracking.auction.id
        )

        RpcClient.create(
            request,
            AuthHeaders.create(
                billingTrackerServiceClient.baseUrl(),
                headers.values()
            )
        ).withRetry().execute(
            {
                AdLogger.info(
                    AdLogger.LogCategory.BURL,
                    AdLogger.LogCategory.Network,
                    "Successfully sent BURL",
                    LogKeys.AuctionKeys.AUCTION_ID to request.tracking.auction.id
                )
            },
            { exception ->
                AdLogger.error(
                    AdLogger.LogCategory.BURL,
                    AdLogger.LogCategory.Network,
                    "Failed to send BURL",
                    exception,
                    LogKeys.AuctionKeys.AUCTION_ID to request.tracking.auction.id
                )

                // The ad price travels with the request, and the new entry is merged into whatever
                // is already stored, not written over it.
                savePendingRequests(setOf(
                    PendingRequestInfo(
                        request = request,
                        adRevenue = response.price?.raw
                    )
                ))
            }
        )
    }

    /**
     * This is the unit stored in shared preferences, one JSON string per entry. Because it is a
     * data class, duplicate entries collapse in the stored set.
     */
    @JsonClass(generateAdapter = true)
    data class PendingRequestInfo(
        val request: NotifyRequest,
        val adRevenue: Double? = null
    )

    /**
     * Reading also clears the stored set, so the caller takes ownership of every pending entry.
     * Entries the converter can't parse come back as null and are dropped.
     */
    private fun loadPendingRequests(): Set<PendingRequestInfo> {
        val storedRequests = sharedPref.getStringSet(
            BILLING_REQUESTS,
            setOf()
        )

        sharedPref.remove(BILLING_REQUESTS)
        return storedRequests.mapNotNull {
            json.fromJson(PendingRequestInfo::class.java, it)
        }.toSet()
    }

    private fun savePendingRequests(pendingRequestInfo: Set<PendingRequestInfo>) {
        // This is a read-modify-write: it loads and clears the stored set first, so entries saved
        // between a retry pass's load and its final save are kept.
        val pendingRequestSet = loadPendingRequests().toMutableSet()
        pendingRequestSet.addAll(pendingRequestInfo)

        sharedPref.putStringSet(
            BILLING_REQUESTS,
            pendingRequestSet.map { json.toJson(PendingRequestInfo::class.java, it) }.toSet()
        )
    }

    /**
     * Runs on the CPU executor. Each stored entry gets one send without the retry wrapper, and its
     * result decides whether the entry is kept, has its count raised, or is dropped.
     */
    private fun retryPendingBurls() {
        cpuExecutor {
            AdLogger.debug(
                AdLogger.LogCategory.BURL,
                "Pending BURLs check triggered",
                "AlreadyOngoing" to checkOngoing
            )

            if (checkOngoing) {
                return@cpuExecutor
            }

            // Without a connection nothing is loaded or changed, and the stored entries wait for
            // the next trigger.
            if (connectionInfoProvider.isConnected(context)) {
                checkOngoing = true
                val pendingRequests = loadPendingRequests()
                // With nothing stored, no callback will ever run finishPending, so the flag must
                // be cleared here or every later pass would return early.
                if (pendingRequests.isEmpty()) {
                    checkOngoing = false
                    return@cpuExecutor
                }
                val remainingRequests = mutableSetOf<PendingRequestInfo>()
                // Number of retries still waiting for a result
                var countDown = pendingRequests.size

                // Once every retry has finished, store the ones to try again and release the check
                fun finishPending() {
                    countDown--

                    if (countDown == 0) {
                        savePendingRequests(remainingRequests)
                        checkOngoing = false
                    }
                }

                pendingRequests.forEach { pendingRequestInfo ->
                    val auctionId = pendingRequestInfo.request.tracking.auction.id
                    // This counts only failed pending retries; the first send through sendBurl
                    // isn't included.
                    val attemptCount = sharedPref.getInt(auctionId, 0)

                    AdLogger.info(
                        AdLogger.LogCategory.BURL,
                        AdLogger.LogCategory.Network,
                        "Retrying pending BURL",
                        LogKeys.AttemptKeys.ATTEMPT to (attemptCount + 1),
                        LogKeys.AuctionKeys.AUCTION_ID to auctionId
                    )

                    RpcClient.create(
                        pendingRequestInfo.request,
                        AuthHeaders.create(
                            billingTrackerServiceClient.baseUrl(),
                            headers.values()
                        )
                    ).execute(
                        {
                            AdLogger.info(
                                AdLogger.LogCategory.BURL,
                                AdLogger.LogCategory.Network,
                                "Successfully sent pending BURL",
                                LogKeys.AttemptKeys.ATTEMPT to sharedPref.getInt(auctionId, 0),
                                LogKeys.AuctionKeys.AUCTION_ID to auctionId
                            )

                            // Clears the attempt counter so the key doesn't stay in shared
                            // preferences once the BURL is delivered.
                            sharedPref.remove(auctionId)
                            finishPending()
                        },
                        { exception ->
                            AdLogger.error(
                                AdLogger.LogCategory.BURL,
                                AdLogger.LogCategory.Network,
                                "Failed to send pending BURL",
                                exception,
                                LogKeys.AttemptKeys.ATTEMPT to (attemptCount + 1),
                                LogKeys.AuctionKeys.AUCTION_ID to auctionId
                            )

                            val maxAttempts = 3

                            // With a limit of 3, counts go 0→1 and 1→2 and the entry is kept,
                            // while a failure at count 2 gives 3, which isn't below 3. So an entry
                            // is dropped after its third failed pending retry.
                            if (attemptCount + 1 < maxAttempts) {
                                sharedPref.putInt(auctionId, attemptCount + 1)
                                remainingRequests.add(pendingRequestInfo)
                            } else {
                                // Dropping the counter along with the entry keeps shared
                                // preferences from filling up with counts for BURLs that were
                                // given up.
                                sharedPref.remove(auctionId)
                                // Do not add the burl to remaining set, so we simply discard it.
                            }

                            // This runs on failure as well as success, so countDown reaches zero
                            // only after every entry has reported back. For example, with 3
                            // entries the third callback saves the leftovers and frees the flag.
                            finishPending()
                        }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * This shared-preferences key holds the set of pending entries as JSON strings.
         */
        private const val BILLING_REQUESTS = "io.privonor.wave.BILLING_REQUEST"
    }
}
