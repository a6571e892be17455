/*
 * One adapter's bid token and placement, sent to the ad server with a mediated ad request.
 */
package io.privonor.wave.mediation

data class AdapterRequestExtra(val bidToken: String, val placementId: String)
