/*
 * A LoggerFieldsBuilder that adds each field to itself and returns itself, so calls whose result
 * is dropped still add their field. Keys keep the order they were added in.
 */
package io.belriza.internal

import io.belriza.LoggerFieldsBuilder

class LoggerFieldsBuilderImpl : LoggerFieldsBuilder {
    private val fields = LinkedHashMap<String, String>()

    override fun with(key: String, value: String): LoggerFieldsBuilderImpl {
        fields[key] = value
        return this
    }

    override fun getFields(): Map<String, String> = fields
}
