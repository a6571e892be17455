/*
 * Receives the outcome of starting one mediation adapter.
 */
package io.privonor.wave.mediation.adapter.init

interface AdapterInitializationListener {
    fun onSuccess(registry: AdapterRegistry)
    fun onFailure(exception: AdapterInitializationException)
}
