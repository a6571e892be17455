/*
 * Stands in for the wave ad server: POST /v1/ads takes a RequestAdRequest and answers a
 * RequestAdResponse built from it (placement, type, ad token): a fullscreen ad as FullscreenAd JSON
 * tagged viewType VAST (rewarded) or MRAID (interstitial), or a banner's HTML. It serves the
 * creatives itself under /creatives/ (a placeholder video file, an HTML page, a plain one-colour
 * image), and records the hits on the two impression trackers under /trackers/ that each fullscreen
 * ad names. A placement a test marks has no fill (404); an ad token that is not a bid token of the
 * SDK is refused (400). HTTP on 127.0.0.1, on a port chosen at start; other stand-ins can be served
 * from the same port through mount.
 */
package stubs.wave

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.AuctionInfo
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.Price
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.ssp.service.v1.Reward
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class AdServer {
    private var server: HttpServer? = null
    private val noFill = ConcurrentHashMap.newKeySet<String>()
    private val requests = CopyOnWriteArrayList<RequestAdRequest>()
    private val trackerHits = CopyOnWriteArrayList<String>()

    val url: String
        get() = "http://127.0.0.1:" + server!!.address.port

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/v1/ads") { handle(it) }
            createContext("/creatives/") { creative(it) }
            createContext("/trackers/") { track(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The one placeholder video every VAST ad plays. */
    val videoUrl: String
        get() = "$url/creatives/video.mp4"

    fun mount(path: String, handler: HttpHandler) {
        server!!.createContext(path, handler)
    }

    fun setNoFill(placementId: String) {
        noFill += placementId
    }

    fun getRequests(): List<RequestAdRequest> = requests.toList()

    /** The full URL of each impression tracker request, in the order they arrived. */
    fun getTrackerHits(): List<String> = trackerHits.toList()

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val request = try {
                RequestAdRequest.ADAPTER.decode(exchange.requestBody.readBytes())
            } catch (e: Exception) {
                return exchange.sendResponseHeaders(400, -1)
            }
            requests += request
            var placementId = request.placement_id
            var placementType = request.placement_type
            request.ad_token?.let { token ->
                val bid = try {
                    JSONObject(String(Base64.getDecoder().decode(token), Charsets.UTF_8))
                } catch (e: Exception) {
                    return exchange.sendResponseHeaders(400, -1)
                }
                if (!bid.has("sdkVersion")) return exchange.sendResponseHeaders(400, -1)
                // a token won for a given placement carries it
                placementId = bid.optString("placementId", placementId ?: "")
                placementType = bid.optString("placementType").takeIf { it.isNotEmpty() }
                    ?.let { PlacementType.valueOf(it) } ?: placementType
            }
            if (placementId.isNullOrEmpty() || placementType == null) return exchange.sendResponseHeaders(400, -1)
            if (placementId in noFill) return exchange.sendResponseHeaders(404, -1)

            val auctionId = UUID.randomUUID().toString()
            val ad = when (placementType) {
                PlacementType.BANNER -> banner(request.width ?: 320, request.height ?: 50)
                else -> fullscreen(placementId, placementType, auctionId)
            }
            val response = RequestAdResponse(
                bid_response = BidResponse(exp = EXPIRY_SECONDS, billing = "billing:$auctionId".encodeUtf8()),
                price = Price(raw = 1.25),
                auction = AuctionInfo(id = auctionId, bid_id = "bid-$auctionId", impression_id = "imp-$auctionId"),
                placement_id = placementId,
                placement_type = placementType,
                ad = ad,
                reward = if (placementType == PlacementType.VIDEO_REWARDED) Reward(amount = 10f, currency = "coins") else null,
            )
            val body = RequestAdResponse.ADAPTER.encode(response)
            exchange.responseHeaders.add("Content-Type", "application/x-protobuf")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun fullscreen(placementId: String, placementType: PlacementType, auctionId: String): String {
        val rewarded = placementType == PlacementType.VIDEO_REWARDED
        val viewType = if (rewarded) "VAST" else "MRAID"
        val adId = UUID.randomUUID().toString()
        val ad = JSONObject()
            .put("viewType", viewType)
            .put("id", adId)
            .put("type", if (rewarded) "VIDEO_REWARDED" else "INTERSTITIAL")
            .put("placementId", placementId)
            .put("bidderName", "privonor")
            .put("auction", JSONObject().put("id", auctionId).put("bidId", "bid-$auctionId").put("impressionId", "imp-$auctionId"))
            .put("experiment", JSONObject().put("group", "control").put("name", "stand-in"))
            .put("campaign", JSONObject().put("id", "campaign-1").put("creativeId", "creative-1").put("appBundle", "com.example.game").put("language", "en"))
            .put("testUser", JSONObject().put("active", true).put("realistic", false))
            .put("isPrivonor", true)
            .put("privonorViewUrl", "$url/creatives/page.html")
            .put("privonorClickUrl", "$url/creatives/click.html")
            .put("impressionTrackers", org.json.JSONArray(listOf("$url/trackers/impression?ad=$adId", "$url/trackers/view?ad=$adId")))
            .put("payloadIdentifier", "payload-$adId")
            .put("isOmEnabled", false)
        if (viewType == "VAST") {
            val video = JSONObject().put("url", videoUrl).put("adId", adId)
            val image = JSONObject().put("url", "$url/creatives/image.png?ad=$adId").put("adId", adId)
            ad.put(
                "vastContent", JSONObject()
                    .put("media", JSONObject().put("portrait", video).put("landscape", video))
                    .put("companion", JSONObject().put("portrait", JSONObject().put("type", "static").put("resource", image)))
            )
            ad.put("videoConfig", JSONObject().put("muted", false))
        }
        return ad.toString()
    }

    private fun banner(width: Int, height: Int): String =
        "<html><body style=\"margin:0\"><a href=\"$url/creatives/click.html\">" +
            "<img src=\"$url/creatives/image.png\" width=\"$width\" height=\"$height\"/></a></body></html>"

    private fun track(exchange: HttpExchange) {
        exchange.use {
            trackerHits += url + exchange.requestURI
            exchange.sendResponseHeaders(204, -1)
        }
    }

    private fun creative(exchange: HttpExchange) {
        exchange.use {
            val (type, body) = when (exchange.requestURI.path.substringAfterLast('/')) {
                "video.mp4" -> "video/mp4" to PLACEHOLDER_VIDEO
                "image.png" -> "image/png" to image
                "page.html" -> "text/html" to PAGE.toByteArray()
                "click.html" -> "text/html" to CLICK.toByteArray()
                else -> return exchange.sendResponseHeaders(404, -1)
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private val image: ByteArray by lazy {
        val picture = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) picture.setRGB(x, y, 0x2E7D32)
        ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    private companion object {
        /** Seconds until the ads it answers expire. */
        const val EXPIRY_SECONDS = 3600L

        /** Not a playable video: a placeholder of the right type for the cache. */
        val PLACEHOLDER_VIDEO = ByteArray(1024) { (it % 251).toByte() }
        const val PAGE = "<html><body style=\"background:#1565C0\"><a href=\"click.html\">Ad</a></body></html>"
        const val CLICK = "<html><body>Advertiser</body></html>"
    }
}
