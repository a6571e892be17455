/*
 * The mediation adapters the SDK knows, each with the class name of its initializer. Only
 * PRIVONOR's initializer is part of this SDK; the others are found by name when present.
 */
package io.privonor.wave.mediation

enum class AdapterManifest(val initializerClass: String) {
    PRIVONOR("io.privonor.wave.dsp.adapter.PrivonorDSPAdapterInitializer"),
    VUNGLE("io.privonor.wave.mediation.adapters.vungle.VungleAdapterInitializer"),
    MINTEGRAL("io.privonor.wave.mediation.adapters.mintegral.MintegralAdapterInitializer"),
    META("io.privonor.wave.mediation.adapters.meta.MetaAdapterInitializer"),
    PANGLE("io.privonor.wave.mediation.adapters.pangle.PangleAdapterInitializer"),
}
