/*
 * The SDK's logger: writes to android.util.Log with the category's label as tag. A line carries
 * the optional sub-category, the message and the properties as k=v; a Throwable among the
 * properties is logged as the line's exception.
 */
package io.privonor.wave

import android.util.Log

/**
 * Logs through android.util.Log, with the category's label as the tag. The text is an optional
 * bracketed sub-category name, the message, any other properties in braces and a stack trace.
 * Every public function funnels into write with a fixed priority, and Logger, logDebug, logWarning
 * and logException are aliases for that same path. An error that carries a Throwable also goes to
 * errorReporter when one is set.
 */
object AdLogger {

    /**
     * The label becomes the Log tag; an enum name only shows up when a category is passed as the
     * bracketed sub-category.
     */
    enum class LogCategory(val label: String) {
        API("WaveAPI"),
        Load("WaveLoad"),
        BidToken("WaveBidToken"),
        PrivonorAds("PrivonorAds"),
        Init("WaveInit"),
        BURL("WaveBURL"),
        Network("WaveNetwork"),
        Show("WaveShow"),
        AdState("WaveAdState"),
        Video("WaveVideo"),
        LicencePage("WaveLicencePage"),
        BottomSheet("WaveBottomSheet"),
        AdResource("WaveAdResource"),
        Unknown("WaveUnknown"),
        Banner("WaveBanner"),
        Mediation("WaveMediation"),
        Error("WaveError"),
    }

    val logger = Logger

    /** Receives every error logged with an exception (the error reporter, once the SDK started). */
    @Volatile
    var errorReporter: ((LogCategory, String, Throwable) -> Unit)? = null

    object Logger {
        fun d(category: LogCategory, message: String, vararg props: Any?) =
            write(Log.DEBUG, category, null, message, props)

        fun d(category: LogCategory, sub: LogCategory, message: String, vararg props: Any?) =
            write(Log.DEBUG, category, sub, message, props)
    }

    fun debug(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.DEBUG, category, null, message, props)

    fun debug(category: LogCategory, sub: LogCategory, message: String, vararg props: Any?) =
        write(Log.DEBUG, category, sub, message, props)

    fun info(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.INFO, category, null, message, props)

    fun info(category: LogCategory, sub: LogCategory, message: String, vararg props: Any?) =
        write(Log.INFO, category, sub, message, props)

    fun warn(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.WARN, category, null, message, props)

    fun warn(category: LogCategory, sub: LogCategory, message: String, vararg props: Any?) =
        write(Log.WARN, category, sub, message, props)

    fun error(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.ERROR, category, null, message, props)

    fun error(category: LogCategory, sub: LogCategory, message: String, vararg props: Any?) =
        write(Log.ERROR, category, sub, message, props)

    fun logDebug(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.DEBUG, category, null, message, props)

    fun logWarning(category: LogCategory, message: String, vararg props: Any?) =
        write(Log.WARN, category, null, message, props)

    /**
     * t is appended after the props, so it replaces any Throwable already among them, because
     * write keeps the last one it sees.
     */
    fun logException(category: LogCategory, message: String, t: Throwable, vararg props: Any?) =
        write(Log.ERROR, category, null, message, arrayOf(*props, t))

    private fun write(
        priority: Int,
        category: LogCategory,
        sub: LogCategory?,
        message: String,
        props: Array<out Any?>
    ) {
        var throwable: Throwable? = null
        val fields = mutableListOf<String>()
        // Pairs render as first=second, and any other value, null included, renders through
        // toString. For example, props ("adId" to "a1", 3) give fields [adId=a1, 3].
        props.forEach { prop ->
            when (prop) {
                is Throwable -> throwable = prop
                is Pair<*, *> -> fields += "${prop.first}=${prop.second}"
                else -> fields += prop.toString()
            }
        }
        val text = buildString {
            sub?.let { append('[').append(it.name).append("] ") }
            append(message)
            // With those fields and sub Init, the text reads "[Init] Initialized {adId=a1, 3}"; no
            // braces are added when there are no fields.
            if (fields.isNotEmpty()) append(fields.joinToString(", ", " {", "}"))
            throwable?.let { append('\n').append(Log.getStackTraceString(it)) }
        }
        Log.println(priority, category.label, text)
        // Only ERROR lines with a Throwable reach the reporter, which gets the bare message
        // without the sub-category or fields.
        if (priority == Log.ERROR) throwable?.let { t -> errorReporter?.invoke(category, message, t) }
    }
}
