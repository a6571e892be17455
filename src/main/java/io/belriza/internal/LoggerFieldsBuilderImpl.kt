/*
 * A LoggerFieldsBuilder that adds each field to itself and returns itself, so calls whose result
 * is dropped still add their field. Keys keep the order they were added in.
 */
package io.belriza.internal

import io.belriza.SimpleLoggerFieldsBuilder

class LoggerFieldsBuilderImpl : SimpleLoggerFieldsBuilder()
