/*
 * Builds the AdViewModel of a fullscreen ad screen from the ad id and view type name of its
 * launching intent, against the SDK's ad repository.
 */
package io.privonor.wave

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AdViewModelFactory(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    private val adInfo: Pair<String, String>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(AdViewModel::class.java)) { "Unknown view model $modelClass" }
        @Suppress("UNCHECKED_CAST")
        return AdViewModel(adInfo.first, adInfo.second, WaveSdk.getAdRepository()) as T
    }
}
