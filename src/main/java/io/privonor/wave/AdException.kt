/*
 * The error type handed to the SDK's public listeners.
 */
package io.privonor.wave

open class AdException(message: String, cause: Throwable? = null) : Exception(message, cause)
