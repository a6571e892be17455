/*
 * Errors raised when a loaded fullscreen ad cannot be shown. Each subclass fixes its numeric code,
 * string code and message, using codes 4 to 7. NETWORK_ERROR (7) repeats the number of the
 * load-failure ConnectionError, so only the type tells a display network error apart from a load
 * one.
 */
package io.privonor.wave.dsp.ads

open class PrivonorAdsAdDisplayFailureException(
  codeNumber: Int,
  code: String,
  description: String,
  cause: Throwable? = null,
) : PrivonorAdsException(codeNumber, code, description, cause) {

  class NotAvailable :
    PrivonorAdsAdDisplayFailureException(
      codeNumber = 6,
      code = "AD_NOT_LOADED",
      description = "The ad should be loaded before it can be shown. Try again after loading.",
    )

  class AdExpired :
    PrivonorAdsAdDisplayFailureException(
      codeNumber = 4,
      code = "AD_EXPIRED",
      description =
        "The ad in the cache has expired and can no longer be shown. Make another request with a " +
          "new bid token.",
    )

  /**
   * ShowError is the only display failure that can carry an underlying cause, and the base
   * toString appends that cause's message.
   */
  class ShowError(cause: Throwable? = null) :
    PrivonorAdsAdDisplayFailureException(
      codeNumber = 5,
      code = "AD_UNABLE_TO_SHOW",
      description =
        "The loaded ad cannot be shown. Make another request with a new bid token.",
      cause = cause
    )

  class ConnectionError :
    PrivonorAdsAdDisplayFailureException(
      codeNumber = 7,
      code = "NETWORK_ERROR",
      description = "Request cannot be processed because of network issues. Try again when network " +
        "connectivity is available."
    )
}
