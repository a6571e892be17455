/*
 * The mediation adapters the SDK knows, each with the class name of its initializer. Only
 * PRIVONOR's initializer is part of this SDK; the others are found by name when present. of
 * picks the adapter an ad server answer names.
 */
package io.privonor.wave.mediation

enum class AdapterManifest(val initializerClass: String) {
    PRIVONOR("io.privonor.wave.dsp.adapter.PrivonorDSPAdapterInitializer"),
    VUNGLE("io.privonor.wave.mediation.adapters.vungle.VungleAdapterInitializer"),
    MINTEGRAL("io.privonor.wave.mediation.adapters.mintegral.MintegralAdapterInitializer"),
    META("io.privonor.wave.mediation.adapters.meta.MetaAdapterInitializer"),
    PANGLE("io.privonor.wave.mediation.adapters.pangle.PangleAdapterInitializer"),
    ;

    companion object {
        /** The adapter an ad server answer names: PRIVONOR when it names none, null when unknown. */
        fun of(name: String?): AdapterManifest? =
            if (name == null) PRIVONOR else entries.firstOrNull { it.name == name }
    }
}
