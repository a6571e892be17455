/*
 * Where an RPC goes: the server's base URL and the headers sent with it.
 */
package io.privonor.wave

class AuthHeaders private constructor(val baseUrl: String, val headers: Map<String, String>) {
    companion object {
        fun create(baseUrl: String, headers: Map<String, String>): AuthHeaders =
            AuthHeaders(baseUrl, headers)
    }
}
