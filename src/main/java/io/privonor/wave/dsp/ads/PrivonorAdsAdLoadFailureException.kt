/*
 * Errors reported to load listeners, such as the NotInitialized that PrivonorAds sends when a load is
 * called before initialization. Each subclass fixes a numeric and a string code.
 */
package io.privonor.wave.dsp.ads

open class PrivonorAdsAdLoadFailureException(
  codeNumber: Int,
  code: String,
  description: String,
  cause: Throwable? = null,
) : PrivonorAdsException(codeNumber, code, description, cause) {

  /**
   * RetrievalError (code 2) requires a cause, so a server failure always keeps its underlying
   * throwable.
   */
  class RetrievalError(cause: Throwable) :
    PrivonorAdsAdLoadFailureException(
      codeNumber = 2,
      code = "SERVER_ERROR",
      description = "Internal server error.",
      cause = cause
    )

  /**
   * LoadError is open and has defaults, so the mismatch errors reuse it with their own codes. A
   * handler that checks for LoadError therefore also catches PlacementTypeMismatch (8) and
   * PlacementIdMismatch (9).
   */
  open class LoadError(
    codeNumber: Int = 3,
    code: String = "AD_UNABLE_TO_LOAD",
    description: String = "The received ad cannot be loaded. Make another request with a new bid token.",
    cause: Throwable? = null,
  ) : PrivonorAdsAdLoadFailureException(codeNumber, code, description, cause)

  class PlacementTypeMismatch : LoadError(
    codeNumber = 8,
    code = "PLACEMENT_TYPE_MISMATCH",
    description = "The passed ad token was loaded for " +
        "a different placement type. Make sure the ad token's placement type corresponds to the " +
        "load method."
  )

  class PlacementIdMismatch : LoadError(
    codeNumber = 9,
    code = "PLACEMENT_ID_MISMATCH",
    description =
      "The passed ad token was loaded for " +
          "a different placement id. Make sure the ad token's placement id matches the placement id " +
          "in the argument."
  )

  /**
   * This uses code 7 and the NETWORK_ERROR string, the same as the display ConnectionError.
   */
  class ConnectionError :
    PrivonorAdsAdLoadFailureException(
      codeNumber = 7,
      code = "NETWORK_ERROR",
      description = "Request cannot be processed because of " +
          "network issues. Try again when network connectivity is available.",
    )

  class NotInitialized :
    PrivonorAdsAdLoadFailureException(
      codeNumber = 1,
      code = "PRIVONOR_ADS_NOT_INITIALIZED",
      description = "Privonor Ads SDK is not initialized. " +
        "Initialize Privonor Ads SDK before loading an ad."
    )
}
