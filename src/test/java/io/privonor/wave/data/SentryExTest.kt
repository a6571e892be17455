/*
 * An exception report built from a throwable: one value per throwable of the cause chain,
 * outermost first, stopping at a throwable already seen; frames run from the outermost call to
 * the throwing one.
 */
package io.privonor.wave.data

import io.privonor.wave.sentry.model.SentryEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SentryExTest {

    @Test
    fun causeChainIsWalkedOnceEvenWhenItLoops() {
        val inner = RuntimeException()
        val outer = IllegalStateException("outer", inner)
        inner.initCause(outer)

        val values = SentryEx(outer).values

        assertEquals(listOf("IllegalStateException", "RuntimeException"), values.map { it.type })
        assertEquals("java.lang", values[1].module)
        assertNull(values[1].value)
    }

    @Test
    fun framesStartAtTheOutermostCall() {
        val error = RuntimeException("x")

        val frames = SentryEx(error).values.single().stacktrace.frames

        assertEquals(error.stackTrace.size, frames.size)
        assertEquals(error.stackTrace[0].methodName, frames.last().function)
        assertEquals(javaClass.name, frames.last().module)
    }
}
