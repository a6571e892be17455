/*
 * A Logger for tests: keeps every line (level, message, merged fields) and every metric, and waits
 * for one to appear.
 */
package io.belriza.integration

import io.belriza.Logger
import io.belriza.LoggerFields
import io.belriza.Metric
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every call in lines so that tests can assert on messages and fields.
 */
class RecordingLogger : Logger {
    class Line(val level: String, val message: String, val fields: Map<String, String>, val throwable: Throwable? = null)

    /**
     * Copy-on-write, because lines are added on whatever thread logs while await reads the list
     * from the test thread.
     */
    val lines = CopyOnWriteArrayList<Line>()

    /**
     * Merges the field groups in order, so a later group's key overwrites an earlier one. Null
     * groups and groups with null fields are skipped.
     */
    private fun add(level: String, message: String, fields: Array<out LoggerFields?>, t: Throwable? = null) {
        val merged = LinkedHashMap<String, String>()
        fields.forEach { f -> f?.fields?.let { merged.putAll(it) } }
        lines.add(Line(level, message, merged, t))
    }

    override fun debug(message: String, vararg fields: LoggerFields?) = add("debug", message, fields)
    override fun info(message: String, vararg fields: LoggerFields?) = add("info", message, fields)
    override fun warn(message: String, vararg fields: LoggerFields?) = add("warn", message, fields)
    override fun error(message: String, vararg fields: LoggerFields?) = add("error", message, fields)
    override fun error(message: String, throwable: Throwable, vararg fields: LoggerFields?) = add("error", message, fields, throwable)
    /**
     * A metric is kept as a line with level "metric" and the metric's name as its message. The
     * value is not kept.
     */
    override fun publishMetric(metric: Metric, value: Double, vararg fields: LoggerFields?) = add("metric", metric.metric, fields)
    /**
     * Falls back to itself, so fallback logging is recorded too.
     */
    override fun getFallback(): Logger = this

    /**
     * Matches the whole message exactly.
     */
    fun all(message: String): List<Line> = lines.filter { it.message == message }

    /** Waits up to timeoutMs for a line with the message and returns the first one. */
    fun await(message: String, timeoutMs: Long = 5000): Line {
        // Polls every 20 ms. On timeout it fails with every recorded message, which helps show
        // what was logged instead.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            all(message).firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no log line \"$message\"; got ${lines.map { it.message }}")
    }
}
