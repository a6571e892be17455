/*
 * Runs the analytics example under Robolectric against the backend stand-in and prints each step
 * (README: Examples). The class name is outside surefire's test patterns, so `mvn -B test` skips it.
 */
package io.belriza.example

import android.os.Bundle
import android.os.Looper
import io.belriza.BelriZa
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.belriza.BackendServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    @Test
    fun run() {
        val backend = BackendServer(AnalyticsExampleActivity.API_TOKEN)
        backend.start()
        val app = RuntimeEnvironment.getApplication()
        // This must be set before the activity is built on the next line, because
        // BackendClient.baseUrl reads io.belriza.BASE_URL from this meta-data when the SDK is
        // built in onCreate.
        app.applicationInfo.metaData = Bundle().apply { putString("io.belriza.BASE_URL", backend.url) }
        println("> backend stand-in at ${backend.url}; starting AnalyticsExampleActivity")

        val activity = Robolectric.buildActivity(AnalyticsExampleActivity::class.java).setup().get()
        // done is set only in the attribution callback, so this waits for the last step.
        await { activity.done }

        val install = backend.install(BelriZa.getInstance()!!.installInstanceId.get(5, TimeUnit.SECONDS))!!
        val names = { install.events.map { it.getJSONObject("event").getString("name") } }
        await { names().containsAll(listOf("jt_progression", "jt_ad")) }
        println("> the backend stand-in holds for install ${install.id} the events ${names()}")
        BelriZa.getInstance()!!.shutdown()
        backend.stop()
    }

    /**
     * Throws IllegalStateException after 10 s. Each pass idles the main looper, so work posted to
     * it (such as runOnUiThread appends) runs between checks.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "the example did not finish within 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
