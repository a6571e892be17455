/*
 * Splits a fully qualified class name at its last dot into package and simple name, so
 * "java.lang.IllegalStateException" gives ("java.lang", "IllegalStateException"); a name without
 * a package gives an empty package.
 */
package io.privonor.wave

object ExceptionNameResolver {
    fun splitClassName(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        return if (dot < 0) "" to name else name.substring(0, dot) to name.substring(dot + 1)
    }
}
