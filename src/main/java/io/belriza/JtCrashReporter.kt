/*
 * Keeps crash, ANR and native-crash records across runs and reports them later through the logger.
 * Uncaught exceptions and detected ANRs go through storeStackTrace into a JSON array in shared
 * preferences, each with a snapshot of the breadcrumbs collected so far. Files in filesDir with
 * the native prefix are read as extra records. reportPreviousCrashes merges both sources, reports
 * the ones not older than the last report time, stores the new time and clears both sources.
 * Between startedTracking and stoppedTracking, a background loop pings the main thread and writes
 * an ANR record when a ping is not answered.
 */
package io.belriza

import android.content.Context
import android.os.Looper
import io.belriza.breadcrumbs.BreadCrumbListener
import io.belriza.internal.*
import kotlinx.coroutines.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * isTracking is shared with the caller and only read here, to decide whether breadcrumbs are kept;
 * context is used for preferences and the files directory.
 */
class JtCrashReporter(
    val context: Context,
    private val logger: Logger,
    private val formatter: CrashFormatter,
    private val isTracking: AtomicBoolean
) : CrashHandler, BreadCrumbListener {
    companion object {
        const val JUST_TRACK_CRASH_REPORT_PREF = "belriza-crash-report"
        const val KEY_PREVIOUSLY_REPORT_TIMESTAMP = "KEY_PREVIOUSLY_REPORT_TIMESTAMP"
        const val NATIVE_STACKTRACE_FILE_PREFIX = "io_belriza_native_stacktrace_"
        private const val KEY_UNCAUGHT_EXCEPTION_LIST = "KEY_UNCAUGHT_EXCEPTION_LIST"
    }


    /**
     * Stored entries keep the name, not the code, and loadCrashRecords maps them back by name, so
     * renaming a constant gives older stored entries a null type.
     */
    enum class CrashType(val code: Int) {
        NORMAL_CRASH(0),
        NATIVE_CRASH(1),
        ANR(2),
        JAVASCRIPT_CRASH(3),
        UNITY_CRASH(4);

        companion object {
            private val map = CrashType.values().associateBy(CrashType::code)
            /**
             * Returns null for an unknown code such as 7; storeUncaughtException then falls back
             * to NORMAL_CRASH.
             */
            fun fromCode(code: Int) = map[code]
        }
    }

    /**
     * anrHeartbeat holds the current main-thread heartbeat and anrWatchdog the background loop
     * that checks it; stoppedTracking cancels both.
     */
    private var anrHeartbeat: Job? = null
    private var anrWatchdog: Job? = null
    private val breadCrumbs = BreadCrumbBuffer(100)

    // Set back to true by a heartbeat on the main thread; stays false while the main thread is blocked.
    private var mainThreadResponded = AtomicBoolean(true)

    init {
        // The package name and prefix passed to native code match the prefix listCrashFiles
        // filters on.
        System.loadLibrary("lib-crash-report")
        val packageName = context.packageName
        registerListener(packageName, NATIVE_STACKTRACE_FILE_PREFIX)
    }

    private fun restartAnrWatchdog() {
        startAnrWatchdog()
    }

    private fun startAnrWatchdog() {
        anrWatchdog?.cancel()
        // Each pass launches a heartbeat on Main that sets the flag after 2 s, then waits 4 s and
        // clears the flag while testing it. The main thread must therefore be free at some point
        // between 2 s and 4 s of every pass. For example, if it blocks from 1 s to 6 s, the flag
        // is still false at 4 s and the loop exits.
        anrWatchdog = CoroutineScope(Dispatchers.Default).launch {
            do {
                anrHeartbeat?.cancel()
                anrHeartbeat = CoroutineScope(Dispatchers.Main).launch {
                    delay(2000)
                    mainThreadResponded.set(true)
                }
                delay(4000)
            } while (mainThreadResponded.getAndSet(false))

            // After storing the dump, it waits until the main thread runs again before restarting,
            // so one long block yields one report rather than one every 4 seconds.
            reportAnr()
            awaitMainThread()
            startAnrWatchdog()
        }
    }

    private fun getBreadCrumbs(): List<BreadCrumb>{
        return breadCrumbs.snapshot()
    }

    /**
     * This is 0 when no report has been stored yet, so on the first run every record passes the
     * filter.
     */
    private val previousReportTimestamp
        get() =
            getSharePrefWithIO(context, JUST_TRACK_CRASH_REPORT_PREF, Context.MODE_PRIVATE) {
                getLong(
                    KEY_PREVIOUSLY_REPORT_TIMESTAMP,
                    0
                )
            }

    fun startedTracking() {
        restartAnrWatchdog()
    }

    fun stoppedTracking() {
        anrWatchdog?.cancel()
        anrHeartbeat?.cancel()
    }



    fun reportPreviousCrashes(): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            val timestamp = previousReportTimestamp
            // Entries with no timestamp are always kept. With a last report at 1000, records
            // stamped 900 and 1200 give only the 1200 one.
            loadCrashRecords().filter {
                it.timestamp == null || it.timestamp >= timestamp
            }.forEach {
                reportCrash(it)
            }
            // The new time is written only after all reports are sent, and storage is cleared
            // after that.
            getSharePrefWithIO(context, JUST_TRACK_CRASH_REPORT_PREF, Context.MODE_PRIVATE) {
                putLong(
                    KEY_PREVIOUSLY_REPORT_TIMESTAMP,
                    Date().time
                )

            }

            clearStoredCrashes()
        }
    }

    /**
     * Native files are read first. Stored JSON entries are then parsed and both lists are merged
     * and sorted by timestamp.
     */
    suspend fun loadCrashRecords(): List<CrashRecord> {
        val nativeCrashRecords = loadNativeCrashes()

        try {
            val records = getSharePrefWithIO(context, JUST_TRACK_CRASH_REPORT_PREF, Context.MODE_PRIVATE) {
                val list = JSONArray(getString(KEY_UNCAUGHT_EXCEPTION_LIST, "[]"))
                val mutableRecords = mutableListOf<CrashRecord>()
                var i = 0
                while (i < list.length()) {
                    val jsonObject = list.getJSONObject(i)
                    val stackTrace = jsonObject.getString("STACK_TRACE")
                    val timestampMs = jsonObject.getLong("TIME_STAMP_MS")
                    val breadCrumbsJson = jsonObject.getJSONArray("BREAD_CRUMB").toString()
                    val crashTypeStr = jsonObject.getString("CRASH_TYPE")

                    // A name matching no constant gives a null type, which reportCrash reports as
                    // NORMAL_CRASH.
                    val type = CrashType.values().find { it.name == crashTypeStr }
                    mutableRecords.add(
                        CrashRecord(
                            type,
                            listOf(stackTrace),
                            formatter.format(Date(timestampMs)),
                            timestampMs,
                            "",
                            null,
                            "",
                            breadCrumbsJson
                        )
                    )
                    i++
                }
                mutableRecords
            }
            // sortedBy puts records with a null timestamp first.
            return (records + nativeCrashRecords).sortedBy { it.timestamp }

        } catch (e: Exception) {
            logger.error("Unable to retrieve UncaughtException", e)
        }

        return emptyList()
    }

    fun getFormatterValue() = formatter

    private suspend fun loadNativeCrashes(): List<CrashRecord> {
        val records = mutableListOf<CrashRecord>()
        // A failure partway through keeps the files read before it.
        try {
            listCrashFiles(context).forEach { file ->
                records.add(readCrashFile(context, file))
            }
        } catch (e: Exception) {
            logger.error("Unable to read native crash file", e)
        }
        return records
    }


    // Suspends until the main thread has run a task again.
    private suspend fun awaitMainThread() {
        val deferred = CompletableDeferred<Boolean>()
        withContext(Dispatchers.Main) {
            deferred.complete(true)
        }

        deferred.await()
    }


    /**
     * Removes both the JSON list and the native files, so they are not reported twice.
     */
    private suspend fun clearStoredCrashes() {
        getSharePrefWithIO(context, JUST_TRACK_CRASH_REPORT_PREF, Context.MODE_PRIVATE) {
            remove(KEY_UNCAUGHT_EXCEPTION_LIST)
        }
        deleteCrashFiles()
    }

    private suspend fun deleteCrashFiles() {
        listCrashFiles(context).forEach { file ->
            context.deleteFile(file)
        }
    }


    private fun reportAnr() {
        val mainThread = Looper.getMainLooper().thread
        val anrStackTrace = mainThread.stackTrace
        val sb = StringBuilder()
        sb.append("Detected ANR:\n\n")
        // Threads are included only when BLOCKED, or when WAITING and not a daemon; runnable and
        // timed-waiting threads are skipped.
        for ((thread, frames) in Thread.getAllStackTraces()) {
            val tId = thread.id
            val tName = thread.name
            val tState = thread.state
            val tDaemon = thread.isDaemon
            val tPriority = thread.priority
            val dump = when (tState) {
                Thread.State.BLOCKED -> {
                    true
                }
                Thread.State.WAITING -> {
                    !tDaemon
                }
                else -> {
                    false
                }
            }
            if (dump) {
                sb.append("Thread ").append(tId)
                    .append(" (priority = ").append(tPriority)
                    .append(", name = ").append(tName)
                    .append(if (tDaemon) ", daemon" else "")
                    .append(") in state ").append(tState)
                    .append('\n')
                for (element in frames) {
                    sb.append("  at ").append(element.toString()).append('\n')
                }
                sb.append('\n')
            }
        }
        sb.append("=== Finished thread dump ===")
        // The full dump is the message, and the main thread's own frames form the stack trace.
        storeStackTrace(
            CrashType.ANR.code,
            sb.toString(),
            anrStackTrace,
            System.currentTimeMillis()
        )

    }

    override fun close() {}

    override fun addBreadCrumb(breadCrumb: BreadCrumb) {
        // Breadcrumbs arriving while tracking is off are dropped.
        if (isTracking.get()) {
            breadCrumbs.add(breadCrumb)
        }
    }

    override fun reportUncaughtException(throwable: Throwable) {
        // Only the throwable's own frames are stored; a null message becomes an empty string when
        // saved.
        storeStackTrace(
            CrashType.NORMAL_CRASH.code,
            throwable.message,
            throwable.stackTrace,
            Date().time
        )
    }

    external fun registerListener(packageName: String, prefix: String)

    private fun listCrashFiles(context: Context): List<String> {
        // list() returns null when the directory cannot be read, which is treated as no files.
        return context.filesDir.list()
            ?.filter { it.startsWith(NATIVE_STACKTRACE_FILE_PREFIX) }
            ?: emptyList()
    }

    private fun readCrashFile(context: Context, filename: String): CrashRecord {
        val stream = context.openFileInput(filename)
        val content =
            stream.bufferedReader().useLines { lines -> lines.fold("") { text, line -> "$text$line\n" } }
        stream.close()
        return CrashRecord(content, formatter)
    }

    private fun reportCrash(crash: CrashRecord) {
        val stackTrace = crash.stackTrace.joinToString(", ")
        // A null type is reported under NORMAL_CRASH's name.
        val crashType = crash.type?.name ?: CrashType.NORMAL_CRASH.toString()

        val fields = LoggerFieldsBuilderImpl()
            .with("type", crashType)

        logger.publishMetric(
            Metric("crash"),
            1.0,
            fields
        )
        if (crash.date != null) {
            fields.with("timestamp", crash.date)
        }

        if (crash.nativeSignal != null) {
            fields.with("native_signal_info", crash.nativeSignal.toJson().toString())
        }
        fields.with(
            "stack_trace",
            stackTrace
        )

        logger.error("Application shutdown due to crash", fields)


        val breadCrumbsJson = crash.breadCrumbs
        if (breadCrumbsJson != null && breadCrumbsJson != "[]") {
            // Breadcrumb JSON is logged in 4000-character pieces; 9000 characters gives three
            // entries of 4000, 4000 and 1000. An empty "[]" array logs nothing.
            val breadCrumbsParts = breadCrumbsJson.chunked(4000)
            for (part in breadCrumbsParts) {
                logger.error(
                    "Application shutdown with breadcrumb",
                    LoggerFieldsBuilderImpl()
                        .with(
                            "breadcrumb",
                            part
                        )
                )
            }
        }
    }

    /**
     * Reads the stored array, appends one object with the type, stack, time, current breadcrumbs
     * and message, and writes the whole array back.
     */
    fun storeUncaughtException(
        crashType: Int,
        message: String?,
        stackStr: String,
        timeStamp: Long
    ) {
        try {
            getSharePrefWithIO(context,
                JUST_TRACK_CRASH_REPORT_PREF,
                Context.MODE_PRIVATE
            ) {

                val list = JSONArray(getString(KEY_UNCAUGHT_EXCEPTION_LIST, "[]"))
                with(JSONObject()) {
                    put("CRASH_TYPE", (CrashType.fromCode(crashType) ?: CrashType.NORMAL_CRASH).name)
                    put("STACK_TRACE", stackStr)
                    put("TIME_STAMP_MS", timeStamp)
                    put(
                        "BREAD_CRUMB",
                        JSONArray(getBreadCrumbs().map{
                            it.toJson(
                                formatter
                            ) })
                    )
                    put("MESSAGE", message ?: "")
                    list.put(this)
                }
                with(edit()) {
                    putString(KEY_UNCAUGHT_EXCEPTION_LIST,
                        list.toString()
                    )
                    // commit() writes before returning, unlike apply(), so the entry is saved by
                    // the time this method returns.
                    commit()
                }
            }
        } catch (e: Exception) {
            logger.error("Unable to store UncaughtException", e)
        }
    }

    /**
     * Frames are joined with newlines, and a null array becomes an empty string.
     */
    fun storeStackTrace(
        crashType: Int,
        message: String?,
        stacktrace: Array<StackTraceElement>?,
        timeStamp: Long
    ) {
        storeUncaughtException(
            crashType,
            message,
            stacktrace?.joinToString("\n") ?: "",
            timeStamp
        )
    }
}
