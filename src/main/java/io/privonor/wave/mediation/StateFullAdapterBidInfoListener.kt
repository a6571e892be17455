/*
 * Wraps an adapter bid info listener so that exactly one outcome reaches the subclass. The first
 * of onAvailable, onFailure or the timeout failure passes through and clears the active flag, and
 * every later call returns early.
 */
package io.privonor.wave.mediation

import io.privonor.wave.mediation.adapter.AdapterBidInfoFailureException
import io.privonor.wave.mediation.adapter.AdapterBidInfoListener
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.threading.cpuExecutor

internal abstract class StateFullAdapterBidInfoListener(timeoutMs: Long) :
    AdapterBidInfoListener {
    private var active: Boolean = true

    init {
        // Reports a timeout unless a result has already been delivered.
        cpuExecutor(timeoutMs) {
            onFailure(AdapterBidInfoFailureException.Timeout)
        }
    }

    fun deactivate() {
        active = false
    }

    fun isActive(): Boolean = active

    abstract fun failure(exception: AdapterBidInfoFailureException)

    abstract fun success(bidInfo: BidInfo)

    /**
     * Also reached from the init timeout with Timeout, which is dropped if a bid or failure
     * already arrived.
     */
    final override fun onFailure(exception: AdapterBidInfoFailureException) {
        synchronized(this) {
            if (!isActive()) {
                return
            }
            deactivate()
        }
        failure(exception)
    }

    final override fun onAvailable(bidInfo: BidInfo) {
        synchronized(this) {
            if (!isActive()) {
                return
            }
            deactivate()
        }
        success(bidInfo)
    }
}
