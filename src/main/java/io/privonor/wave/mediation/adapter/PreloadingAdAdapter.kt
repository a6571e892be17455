/*
 * Base for adapters that preload an ad under a string id, report the result to a preloading
 * listener and free it later via release.
 */
package io.privonor.wave.mediation.adapter

import android.app.Activity
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener

sealed class PreloadingAdAdapter : Adapter() {

    abstract fun loadAd(
        id: String,
        configuration: MediationAdLoadConfiguration,
        activity: Activity? = null,
        listener: MediationAdLoadListener.Preloading,
    )

    abstract fun release(id: String)

    /**
     * Reports a rejected configuration as an invalid-adapter load failure.
     */
    protected fun invokeInvalidAdapterError(
        listener: MediationAdLoadListener,
    ) = listener.onAdLoadFailed(AdapterAdLoadFailureException.InvalidAdapter)
}
