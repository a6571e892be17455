package io.privonor.wave.mediation.adapter.init

/**
 * Represents an exception during the SDK initialization.
 *
 * @param message A descriptive message for the exception.
 * @param cause The optional cause of the exception.
 * @param code The optional error code.
 */
open class AdapterInitializationException(
    message: String,
    cause: Throwable? = null,
    val code: Int? = null
) : Exception(message, cause) {

    /**
     * Represents an exception that occurs when the initialization configuration is invalid.
     *
     * @param message A descriptive message for the exception.
     */
    class InvalidConfig(message: String) : AdapterInitializationException(message)

    /**
     * Represents an exception when the adapter is not implemented.
     */
    data object NotImplemented : AdapterInitializationException("AdapterNotImplemented")

    /**
     * Represents an exception that occurs when the initialization times out.
     */
    data object Timeout : AdapterInitializationException("WaveTimeout")

}
