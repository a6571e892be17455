/*
 * One crash to report: its type, stack frames, formatted date and time in ms, message, native
 * signal details, thread name and the breadcrumb JSON collected before it. The second constructor
 * parses a native crash file as written by the lib-crash-report signal handler: "key=value" lines
 * (signal, signal_name, code, fault_address, thread, timestamp_ms) up to a "backtrace:" line,
 * then one frame per line.
 */
package io.belriza.internal

import io.belriza.JtCrashReporter
import java.util.Date

class CrashRecord(
    val type: JtCrashReporter.CrashType?,
    val stackTrace: List<String>,
    val date: String?,
    val timestamp: Long?,
    val message: String,
    val nativeSignal: NativeSignalInfo?,
    val threadName: String,
    val breadCrumbs: String?
) {
    constructor(content: String, formatter: CrashFormatter) : this(NativeCrashFile(content), formatter)

    private constructor(file: NativeCrashFile, formatter: CrashFormatter) : this(
        JtCrashReporter.CrashType.NATIVE_CRASH,
        file.frames,
        file.timestamp?.let { formatter.format(Date(it)) },
        file.timestamp,
        "Fatal signal ${file.signal.signal} (${file.signal.signalName})",
        file.signal,
        file.signal.threadName,
        null
    )

    private class NativeCrashFile(content: String) {
        val frames = mutableListOf<String>()
        private val values = mutableMapOf<String, String>()

        init {
            var inBacktrace = false
            for (line in content.lines()) {
                if (inBacktrace) {
                    if (line.isNotBlank()) frames.add(line.trim())
                } else if (line.trim() == "backtrace:") {
                    inBacktrace = true
                } else {
                    val eq = line.indexOf('=')
                    if (eq > 0) values[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
                }
            }
        }

        val timestamp: Long? = values["timestamp_ms"]?.toLongOrNull()
        val signal = NativeSignalInfo(
            values["signal"]?.toIntOrNull() ?: 0,
            values["signal_name"] ?: "",
            values["code"]?.toIntOrNull() ?: 0,
            values["fault_address"] ?: "",
            values["thread"] ?: ""
        )
    }
}
