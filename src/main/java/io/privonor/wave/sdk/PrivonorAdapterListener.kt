/*
 * Listener passed to the enable*Adapter calls, which do nothing with it.
 */
package io.privonor.wave.sdk

interface PrivonorAdapterListener
