/*
 * State of one showing of a fullscreen ad. It takes the ad from the repository's request for the
 * ad id, tells the screen through live data when the ad is there, which URL to open and when to
 * finish, and reports shown, clicked, rewarded, closed or failed once each through the request's
 * show events. A missing or expired ad fails the show at once.
 */
package io.privonor.wave

import android.graphics.Point
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class AdViewModel(
    adId: String,
    viewTypeName: String,
    repository: AdRepository,
) : ViewModel() {
    /**
     * An unknown name falls back to VAST, like the activity's choice of view.
     */
    val viewType: FullscreenAd.ViewType =
        FullscreenAd.ViewType.entries.firstOrNull { it.name == viewTypeName } ?: FullscreenAd.ViewType.VAST

    private val request: AdRequest = repository.newRequest(adId, viewType)

    val ad: FullscreenAd? = request.ad

    /**
     * Identifies this showing when the activity unregisters the ad.
     */
    val sessionId: String = UUID.randomUUID().toString()

    var adStatus: AdStatus? = null
        private set

    /**
     * The status saved by the last saveState, null until the activity was paused.
     */
    var adState: AdStatus? = null
        private set

    val viewTimer = ViewTimer()

    private val mutableAdLiveData = MutableLiveData<FullscreenAd?>()
    val adLiveData: LiveData<FullscreenAd?> = mutableAdLiveData

    private val mutableUrlLiveData = MutableLiveData<String?>()
    val urlLiveData: LiveData<String?> = mutableUrlLiveData

    private val mutableFinishLiveData = MutableLiveData<Unit>()
    val finishLiveData: LiveData<Unit> = mutableFinishLiveData

    private val mutableRefreshLiveData = MutableLiveData<Unit>()
    val refreshLiveData: LiveData<Unit> = mutableRefreshLiveData

    private val mutableCloseLiveData = MutableLiveData<Unit>()
    val closeLiveData: LiveData<Unit> = mutableCloseLiveData

    /**
     * Centre of the countdown/close control on screen, stored once it is laid out.
     */
    val closeButtonPosition = AtomicReference<Point?>()

    var installPromptReady = false
        private set

    /**
     * Set by the VAST view when a cached end card will follow the video.
     */
    var hasEndCard = false

    private var shown = false
    private var rewarded = false
    private var ended = false

    init {
        if (ad == null) {
            onError(AdException("Ad $adId is not available"))
        } else {
            adStatus = AdStatus.Loading
            mutableAdLiveData.value = ad
        }
    }

    fun setInstallPromptReady(ready: Boolean) {
        installPromptReady = ready
    }

    /**
     * Called by the view once the ad's content is on screen.
     */
    fun markShown() {
        if (shown || ended) {
            return
        }
        shown = true
        adStatus = AdStatus.Loaded
        request.events?.onShown()
    }

    /**
     * A click opens the given URL, or the ad's click URL when the view has none.
     */
    fun onClick(url: String?) {
        val target = url ?: ad?.privonorClickUrl
        request.events?.onClicked()
        if (!target.isNullOrEmpty()) {
            mutableUrlLiveData.value = target
            mutableUrlLiveData.value = null
        }
    }

    /**
     * Only a rewarded ad earns its reward, and only once.
     */
    fun onRewardEarned() {
        if (ad?.rewarded != true || rewarded || ended) {
            return
        }
        rewarded = true
        request.events?.onRewarded()
    }

    /**
     * The first close of a VAST video with a cached end card moves on to the end card; any other
     * close ends the ad.
     */
    fun closeAd() {
        if (adStatus == AdStatus.Loaded && viewType == FullscreenAd.ViewType.VAST && hasEndCard) {
            adStatus = AdStatus.EndCard
            return
        }
        adStatus = AdStatus.Closed
        if (!ended) {
            ended = true
            request.events?.onClosed()
        }
        mutableCloseLiveData.value = Unit
    }

    /**
     * Before the ad was shown the show failed; after that the error only ends it.
     */
    fun onError(e: Exception) {
        if (!ended) {
            ended = true
            if (shown) {
                request.events?.onClosed()
            } else {
                request.events?.onShowFailed(e)
            }
        }
        adStatus = null
        mutableFinishLiveData.value = Unit
    }

    fun saveState() {
        adState = adStatus
    }

    /**
     * After a pause the view redraws from the state kept here.
     */
    fun restoreState() {
        if (adState != null && adStatus != null) {
            mutableRefreshLiveData.value = Unit
        }
    }

    override fun onCleared() {
        viewTimer.release()
    }
}
