/*
 * Asks the ad server (POST /v1/ads) for one ad: a mediated request carries the adapters' bid
 * tokens, a token load carries the ad token; both carry the privacy flags, the user block and, for
 * a banner, its size. Answers and failures arrive on the cpu executor. A failure says whether
 * there was no connection, the connection broke, the server had no fill, or it answered with an
 * error or something undecodable.
 */
package io.privonor.wave

import android.content.Context
import io.privonor.wave.ad.AdType
import io.privonor.wave.api.ssp.service.v1.AdapterBid
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.AdapterRequestExtra
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import java.io.IOException

class AdServerClient(
    private val context: Context,
    private val headers: RequestHeaders,
    private val connectionInfoProvider: ConnectionInfoProvider,
    private val privacy: PrivacyStore,
    private val users: UserStore,
) {

    enum class Reason { NO_CONNECTION, CONNECTION, NO_FILL, SERVER }

    class AdServerException(message: String, val reason: Reason, cause: Throwable? = null) :
        AdException(message, cause)

    fun requestAd(
        placementId: String,
        adType: AdType,
        extras: Map<AdapterManifest, AdapterRequestExtra> = emptyMap(),
        adToken: String? = null,
        size: PrivonorBannerSize? = null,
        onSuccess: (RequestAdResponse) -> Unit,
        onError: (AdServerException) -> Unit,
    ) {
        if (!connectionInfoProvider.isConnected(context)) {
            cpuExecutor { onError(AdServerException("No connection", Reason.NO_CONNECTION)) }
            return
        }
        val request = RequestAdRequest(
            placement_id = placementId,
            placement_type = adType.toPlacementType(),
            extras = extras.entries.associate { (manifest, extra) ->
                manifest.name to AdapterBid(bid_token = extra.bidToken, placement_id = extra.placementId)
            },
            ad_token = adToken,
            privacy = privacy.toPrivacy(),
            user = users.toUser(),
            width = size?.width,
            height = size?.height,
        )
        AdLogger.debug(
            AdLogger.LogCategory.Load,
            AdLogger.LogCategory.Network,
            "Requesting ad",
            LogKeys.PlacementType to adType.toPlacementType(),
        )
        RpcClient.create(request, AuthHeaders.create(Environment.baseUrl(), headers.values()))
            .execute(RequestAdResponse.ADAPTER, onSuccess) { error ->
                onError(
                    when {
                        error is IOException ->
                            AdServerException("Connection failed", Reason.CONNECTION, error)
                        error is RpcClient.RpcException && error.code == HTTP_NOT_FOUND ->
                            AdServerException("No fill", Reason.NO_FILL, error)
                        else -> AdServerException("Ad server error", Reason.SERVER, error)
                    }
                )
            }
    }

    companion object {
        /** The ad server answers 404 when it has no ad for the placement. */
        private const val HTTP_NOT_FOUND = 404
    }
}
