/*
 * Hosts a banner ad in a layout, taking the placement id and size from XML attributes or setters.
 * load checks both, finds the hosting Activity and hands this view to the shared banner service on
 * the CPU executor. show, hide, the refresh calls and destroy pass the placement id to the same
 * service and do nothing while it is null. A successful load sets locked, which freezes the id and
 * size until destroy clears it, and calls the listener's onBannerAdLoaded.
 */
package io.privonor.wave.sdk.banner.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout

import io.privonor.wave.AdException
import io.privonor.wave.BannerAdService
import io.privonor.wave.R
import io.privonor.wave.ServiceRegistry
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor

class PrivonorBannerLayout : FrameLayout {
    /**
     * Resolved on first use, so inflating the view does not touch the registry.
     */
    private val bannerAdService: BannerAdService by lazy { ServiceRegistry.instance.bannerAdService() }

    private var placementId: String? = null
    private var bannerSize: PrivonorBannerSize? = null
    internal var locked = false


    constructor(context: Context) : super(context) {
        applyAttributes(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyAttributes(context, attrs, defStyleAttr, 0)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        applyAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun applyAttributes(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Every constructor ends here; the one-argument constructor passes null attrs, so both
        // fields stay null until the setters fill them.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PrivonorBannerLayout,
            defStyleAttr,
            defStyleRes,
        )

        try {
            placementId = typedArray.getString(R.styleable.PrivonorBannerLayout_placementId)

            val bannerSizeIndex = R.styleable.PrivonorBannerLayout_bannerSize
            // Checked first so an absent attribute leaves bannerSize null for load to report,
            // instead of the getInt default 1 silently choosing MREC.
            if (typedArray.hasValue(bannerSizeIndex)) {
                // A value outside 0..2 maps to null, which load then rejects.
                bannerSize = PrivonorBannerSize.fromStyleableInt(
                    typedArray.getInt(
                        bannerSizeIndex,
                        1
                    )
                )
            }
        } finally {
            // Runs even if reading throws, so the TypedArray is always returned.
            typedArray.recycle()
        }
    }

    fun destroy() {
        placementId?.let { placementId ->
            locked = false
            cpuExecutor {
                bannerAdService.destroy(placementId)
            }
        }
    }

    fun hide() {
        placementId?.let { placementId ->
            cpuExecutor {
                bannerAdService.hide(placementId)
            }
        }
    }

    fun load(listener: PrivonorBannerAdListener? = null) {
        // If no Activity is found in the context chain, load returns without calling the listener.
        this.context.findActivity()?.let { activity ->
            val placementId = this.placementId
            val bannerSize = this.bannerSize

            // Blank ids such as spaces fail like null, reported through the listener, which may
            // itself be null.
            if (placementId.isNullOrBlank()) {
                listener?.onBannerAdLoadFailed(
                    AdException(
                        "Make sure you set the placementId in the xml layout or call setBannerPlacementId(placementId)"
                    )
                )
                return
            }

            if (bannerSize == null) {
                listener?.onBannerAdLoadFailed(
                    AdException(
                        "Make sure you set the bannerSize in the xml layout or call setBannerSize(PrivonorBannerSize)"
                    )
                )
                return
            }

            // Only the service call is deferred; the checks above run on the caller's thread, so
            // their failures reach the listener before load returns.
            cpuExecutor {
                bannerAdService.load(
                    activity = activity,
                    placementId = placementId,
                    bannerConfig = PrivonorBannerConfig(bannerSize),
                    bannerContainer = this,
                    bannerLoadCallback = { exception: AdException? ->
                        if (exception == null) {
                            // Success locks the view and tells the listener.
                            locked = true
                            listener?.onBannerAdLoaded()
                        } else {
                            listener?.onBannerAdLoadFailed(exception)
                        }
                    }
                )
            }
        }
    }

    fun setBannerPlacementId(bannerPlacementId: String) {
        if (!locked)
            placementId = bannerPlacementId
    }

    fun setBannerSize(bannerSize: PrivonorBannerSize) {
        if (!locked)
            this.bannerSize = bannerSize
    }

    fun show() {
        placementId?.let { placementId ->
            cpuExecutor {
                bannerAdService.show(placementId)
            }
        }
    }

    fun startAutoRefresh() {
        placementId?.let { placementId ->
            cpuExecutor {
                bannerAdService.startAutoRefresh(placementId)
            }
        }
    }

    fun stopAutoRefresh() {
        placementId?.let { placementId ->
            cpuExecutor {
                bannerAdService.stopAutoRefresh(placementId)
            }
        }
    }

    /**
     * Follows baseContext recursively, so a theme wrapper around an Activity yields that Activity,
     * while an application context ends in null.
     */
    private fun Context.findActivity(): Activity? {
        if (this is Activity) return this

        return when (this) {
            is ContextWrapper -> baseContext.findActivity()
            else -> null
        }
    }
}
