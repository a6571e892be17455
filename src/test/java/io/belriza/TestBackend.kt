/*
 * Test setup shared by the analytics SDK tests: starts the backend stand-in, points the app's
 * io.belriza.BASE_URL meta-data at it, clears the SDK's stored state and shuts built SDKs down.
 */
package io.belriza

import android.app.Application
import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import stubs.belriza.BackendServer
import java.util.concurrent.TimeUnit

const val TOKEN = "test-token"

class TestBackend {
    val server = BackendServer(TOKEN)
    val app: Application = RuntimeEnvironment.getApplication()
    private val built = mutableListOf<BelriZaSdk>()

    fun start(): TestBackend {
        server.start()
        app.applicationInfo.metaData = Bundle().apply { putString("io.belriza.BASE_URL", server.url) }
        app.getSharedPreferences(BelriZaSdkImpl.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        return this
    }

    fun stop() {
        built.forEach { it.shutdown() }
        server.stop()
    }

    /** A builder for this app and token, already set up for tests (no retry wait). */
    fun builder(token: String = TOKEN): SdkBuilder =
        BelriZaSdkBuilder(app, token).setAttributionRetryDelaySeconds(0)

    fun build(builder: SdkBuilder = builder()): BelriZaSdk = builder.build().also { built.add(it) }

    fun installOf(sdk: BelriZaSdk): BackendServer.Install =
        server.install(sdk.installInstanceId.get(5, TimeUnit.SECONDS))!!
}

fun <T> AsyncFuture<T>.await5(): T = get(5, TimeUnit.SECONDS)

/** Waits up to 5 s for the condition. */
fun eventually(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met within 5 s")
        Thread.sleep(20)
    }
}
