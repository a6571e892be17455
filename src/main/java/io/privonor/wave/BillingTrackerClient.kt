/*
 * Names the billing tracker: billing notices go to the environment's base URL.
 */
package io.privonor.wave

class BillingTrackerClient {
    fun baseUrl(): String = Environment.baseUrl()
}
