/*
 * Crash, native-crash and ANR reports: stored by the SDK's crash reporter, reported once through
 * the logger on the next start, then cleared.
 */
package io.belriza.crash

import android.app.Activity
import android.content.Context
import io.belriza.BelriZaSdk
import io.belriza.JtCrashReporter
import io.belriza.JtLoginEvent
import io.belriza.TestBackend
import io.belriza.eventually
import io.belriza.integration.RecordingLogger
import io.belriza.internal.BreadCrumb
import io.belriza.internal.CrashFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val backend = TestBackend()
    /**
     * Saved at construction so that tearDown can restore the process-wide handler that the SDK and
     * these tests replace.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * The preferences file where the crash reporter keeps stored records under
     * KEY_UNCAUGHT_EXCEPTION_LIST.
     */
    private val prefs get() = backend.app.getSharedPreferences(JtCrashReporter.JUST_TRACK_CRASH_REPORT_PREF, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        backend.start()
    }

    @After
    fun tearDown() {
        backend.stop()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /**
     * Builds a started SDK with its uncaught exception handler installed and the given logger
     * capturing reports.
     */
    private fun sdk(logger: RecordingLogger): BelriZaSdk =
        backend.build(backend.builder().setLogger(logger).setInstallUncaughtExceptionHandler(true))

    /**
     * Reads the stored crash records; if the key is absent, the result is an empty array.
     */
    private fun storedRecords() = JSONArray(prefs.getString("KEY_UNCAUGHT_EXCEPTION_LIST", "[]"))

    @Test
    fun uncaughtExceptionIsStoredAndReportedOnTheNextStart() {
        val handedOn = AtomicReference<Throwable>()
        // This handler is in place before the SDK is built, so the SDK's handler must hand the
        // crash on to it, as checked below.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn.set(t) }
        // The report of earlier crashes at start ends by deleting native crash files: waiting for
        // that keeps it from clearing the crash stored below.
        val marker = File(backend.app.filesDir, JtCrashReporter.NATIVE_STACKTRACE_FILE_PREFIX + "0").apply { writeText("") }
        val first = sdk(RecordingLogger())
        eventually { !marker.exists() }
        // The published event and the resumed activity become breadcrumbs that are stored with the
        // crash.
        first.publishEvent(JtLoginEvent("login", "email"))
        Robolectric.buildActivity(Activity::class.java).setup()
        val crash = IllegalStateException("boom")
        // Calls the SDK's installed handler directly, which stands for an uncaught exception
        // without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn.get())
        // Shutting down and building again stands for the next app start, when stored crashes are
        // reported.
        first.shutdown()

        val logger = RecordingLogger()
        sdk(logger)
        // Each crash gives three log entries: the shutdown report with its type, stack trace and
        // timestamp, a short crash entry, and the breadcrumbs as a JSON array.
        val report = logger.await("Application shutdown due to crash")
        assertEquals("NORMAL_CRASH", report.fields["type"])
        assertTrue(report.fields["stack_trace"]!!.contains("CrashReportTest.uncaughtExceptionIsStoredAndReportedOnTheNextStart"))
        assertTrue(report.fields.containsKey("timestamp"))
        assertEquals("NORMAL_CRASH", logger.await("crash").fields["type"])
        val crumbs = JSONArray(logger.await("Application shutdown with breadcrumb").fields["breadcrumb"])
        val messages = (0 until crumbs.length()).map { crumbs.getJSONObject(it).getString("message") }
        assertTrue(messages.containsAll(listOf("jt_login", "android.app.Activity resumed")))
        // Stored records are cleared once they are reported.
        eventually { storedRecords().length() == 0 }
    }

    @Test
    fun aCrashAfterShutdownAndARebuildIsStoredOnce() {
        // A no-op handler, so the chained call does not fail the test.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val builder = { backend.builder().setManualStart(true).setInstallUncaughtExceptionHandler(true) }
        // A shutdown followed by a rebuild must not leave two handlers chained, so a single crash
        // is stored exactly once.
        backend.build(builder()).shutdown()
        backend.build(builder())
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(1, storedRecords().length())
    }

    @Test
    fun nativeCrashFileIsReportedAndDeleted() {
        // Files in filesDir whose names start with NATIVE_STACKTRACE_FILE_PREFIX are read as
        // native crash reports at start.
        val file = File(backend.app.filesDir, JtCrashReporter.NATIVE_STACKTRACE_FILE_PREFIX + "1700000000000")
        file.writeText("signal=11\nsignal_name=SIGSEGV\ncode=1\nfault_address=0x0\nthread=GLThread\n" +
            "timestamp_ms=1700000000000\nbacktrace:\n#0 pc 0x1a2b libgame.so (crash)\n#1 pc 0x3c4d libgame.so\n")
        val logger = RecordingLogger()
        sdk(logger)
        val report = logger.await("Application shutdown due to crash")
        assertEquals("NATIVE_CRASH", report.fields["type"])
        // The backtrace lines are joined with ", " to form the stack trace.
        assertEquals("#0 pc 0x1a2b libgame.so (crash), #1 pc 0x3c4d libgame.so", report.fields["stack_trace"])
        // timestamp_ms is formatted as an ISO-8601 UTC string.
        assertEquals("2023-11-14T22:13:20.000Z", report.fields["timestamp"])
        // The signal fields are passed on as JSON under native_signal_info.
        val signal = JSONObject(report.fields["native_signal_info"]!!)
        assertEquals(11, signal.getInt("signal"))
        assertEquals("GLThread", signal.getString("thread"))
        eventually { !file.exists() }
    }

    @Test
    fun recordsOlderThanTheLastReportAreSkippedAndBreadCrumbsComeInPieces() {
        val logger = RecordingLogger()
        val tracking = AtomicBoolean(false)
        // The reporter is built directly; the AtomicBoolean decides whether breadcrumbs are kept.
        val reporter = JtCrashReporter(backend.app, logger, CrashFormatter(), tracking)
        // Dropped, because tracking is still off.
        reporter.addBreadCrumb(BreadCrumb("event", "while not tracking"))
        tracking.set(true)
        // Two 3000-character messages make the breadcrumb JSON run past one piece.
        repeat(2) { reporter.addBreadCrumb(BreadCrumb("event", "x".repeat(3000))) }
        // Only records newer than the stored last-report time are reported: 1_000 is below 2_000
        // and is skipped, while 3_000 is reported.
        reporter.storeUncaughtException(0, "old", "old.Frame", 1_000)
        reporter.storeUncaughtException(0, "new", "new.Frame", 3_000)
        prefs.edit().putLong(JtCrashReporter.KEY_PREVIOUSLY_REPORT_TIMESTAMP, 2_000).commit()

        runBlocking { reporter.reportPreviousCrashes().join() }
        assertEquals(listOf("new.Frame"), logger.all("Application shutdown due to crash").map { it.fields["stack_trace"] })
        val pieces = logger.all("Application shutdown with breadcrumb").map { it.fields["breadcrumb"]!! }
        // Each piece but the last is 4000 characters; the two crumbs' JSON fills exactly one full
        // piece plus a remainder, and joining the pieces restores the array.
        assertEquals(listOf(4000), pieces.dropLast(1).map { it.length })
        val crumbs = JSONArray(pieces.joinToString(""))
        assertEquals(2, crumbs.length())

        // A second run finds no newer records, so crash is still logged only once.
        runBlocking { reporter.reportPreviousCrashes().join() }
        assertEquals(1, logger.all("crash").size)
    }

    @Test
    fun blockedMainThreadIsStoredAsAnrUntilStopped() {
        val sdk = sdk(RecordingLogger())
        // The test thread is Robolectric's main thread: waiting here blocks it past the watchdog's
        // window (two 4 s passes).
        val deadline = System.currentTimeMillis() + 15000
        // Polls for up to 15 s, well past the watchdog's two passes.
        while (storedRecords().length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val record = storedRecords().getJSONObject(0)
        assertEquals("ANR", record.getString("CRASH_TYPE"))
        assertTrue(record.getString("MESSAGE").startsWith("Detected ANR:"))
        assertTrue(record.getString("STACK_TRACE").contains("CrashReportTest.blockedMainThreadIsStoredAsAnr"))
        // stop must cancel the ANR watchdog job, which is read through the private fields
        // crashReporter and anrWatchdog.
        sdk.stop()
        val reporter = sdk.javaClass.getDeclaredField("crashReporter").apply { isAccessible = true }.get(sdk)
        val watchdog = reporter.javaClass.getDeclaredField("anrWatchdog").apply { isAccessible = true }.get(reporter) as Job
        assertTrue(watchdog.isCancelled)
    }
}
