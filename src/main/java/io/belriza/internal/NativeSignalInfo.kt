/*
 * The fatal signal a native crash file describes: signal number and name, si_code, fault address
 * and the crashing thread.
 */
package io.belriza.internal

import org.json.JSONObject

class NativeSignalInfo(
    val signal: Int,
    val signalName: String,
    val code: Int,
    val faultAddress: String,
    val threadName: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("signal", signal)
        .put("signal_name", signalName)
        .put("code", code)
        .put("fault_address", faultAddress)
        .put("thread", threadName)
}
