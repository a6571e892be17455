/*
 * Base exception that holds a numeric code, a string code and a description, which also serves as
 * the message. toString builds "name { description cause-message. code: CODE(n) }" and leaves out
 * the cause part when the cause is null.
 */
package io.privonor.wave.dsp.ads

open class PrivonorAdsException(
  val codeNumber: Int,
  val code: String,
  val description: String,
  cause: Throwable? = null,
) : Exception(description, cause) {

  override fun toString(): String {
    return "${getClassName()} { $description${cause?.run { " ${this.message}." } ?: ""} " +
        "code: $code($codeNumber) }"
  }

  private fun getClassName(): String {
    val name = this::class.java.name
    // This cuts the name after its first '$', so a nested error such as
    // "io.privonor.wave.dsp.ads.PrivonorAdsAdLoadFailureException$NotInitialized" prints as
    // "NotInitialized"; a top-level class keeps its whole name.
    val firstDollarSign = name.indexOf('$')
    return if (firstDollarSign > 0) {
      name.substring(startIndex = firstDollarSign + 1)
    } else name
  }
}
