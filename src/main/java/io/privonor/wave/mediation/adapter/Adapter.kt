/*
 * Defines the abstract base that each format adapter extends, exposing its ad type and a
 * per-identifier availability check.
 */
package io.privonor.wave.mediation.adapter

import io.privonor.wave.ad.AdType

/**
 * Base class for all mediation adapters.
 * Adapters are responsible for loading and showing ads for different ad formats.
 */
abstract class Adapter {
    abstract val type: AdType
    abstract fun isAdAvailable(id: String): Boolean
}
