/*
 * Log properties of an ad: each entry is a key and its value, as AdLogger takes them.
 */
package adinfo

typealias AdInfoHolder = Pair<String, Any?>

object AdInfoBuilder {
    fun of(key: String, value: Any?): AdInfoHolder = key to value
}
