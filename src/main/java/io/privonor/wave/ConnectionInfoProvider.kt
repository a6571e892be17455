/*
 * Tells whether the device has a network connection.
 */
package io.privonor.wave

import android.content.Context
import android.net.ConnectivityManager

class ConnectionInfoProvider {
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
