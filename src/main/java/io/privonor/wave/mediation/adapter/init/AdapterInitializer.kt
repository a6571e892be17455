/*
 * Starts one mediation adapter; subclasses are created by class name and need a no-arg
 * constructor.
 */
package io.privonor.wave.mediation.adapter.init

import android.content.Context

abstract class AdapterInitializer {
    abstract fun initialize(
        context: Context,
        config: AdapterInitializationConfig,
        listener: AdapterInitializationListener
    )
}
