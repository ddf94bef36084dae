/*
 * Checks how ErrorClassifier sorts a throwable into configuration, transient or data-or-unknown
 * failures from its type, its message and its whole cause chain. It also checks how describe and
 * stackTraceOf package a failure for the journal.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import android.os.DeadObjectException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * It has no message and no cause, so only its class can make it transient.
 */
class QuotaRateLimitedException : RuntimeException()

@RunWith(RobolectricTestRunner::class)
class ErrorClassifierTest {
    private fun category(throwable: Throwable) = ErrorClassifier.classify(throwable)

    @Test
    fun describesAFailureWithItsCategory() {
        // For an ordinary exception, describe copies the class name and message and leaves
        // readerCrashed false.
        val descriptor = ErrorClassifier.describe(SecurityException("READ_STEPS not granted"))
        assertEquals(FailureCategory.CONFIGURATION, descriptor.category)
        assertEquals(SecurityException::class.java.name, descriptor.exceptionClass)
        assertEquals("READ_STEPS not granted", descriptor.message)
        assertFalse(descriptor.readerCrashed)
    }

    @Test
    fun configurationRulesComeBeforeTransientOnes() {
        // The SecurityException outranks its IOException cause, and a not-installed message deep
        // in the chain outranks the outer IOException: configuration matches across the chain win
        // over transient ones.
        assertEquals(FailureCategory.CONFIGURATION, category(SecurityException("denied", IOException("io"))))
        assertEquals(FailureCategory.CONFIGURATION, category(IOException("wrapped", IllegalStateException("Health Connect is not installed"))))
        // A message alone is enough here, with no configuration-type exception involved.
        assertEquals(FailureCategory.CONFIGURATION, category(IOException("Permission denied")))
        assertEquals(FailureCategory.DATA_OR_UNKNOWN, category(IllegalStateException("cursor closed")))
    }

    @Test
    fun transportAndRateLimitFailuresAreTransient() {
        // A DeadObjectException cause, the binder's sign of a dead remote process, makes the whole
        // failure transient.
        assertEquals(FailureCategory.TRANSIENT, category(RuntimeException("read", DeadObjectException())))
        assertEquals(FailureCategory.TRANSIENT, category(QuotaRateLimitedException()))
        // The timeout is found in the message, since the type is a plain IllegalStateException.
        assertEquals(FailureCategory.TRANSIENT, category(IllegalStateException("request timed out")))
        assertEquals(FailureCategory.DATA_OR_UNKNOWN, category(IllegalArgumentException("bad value")))
    }

    @Test
    fun aLoopingCauseChainEnds() {
        val first = RuntimeException("first")
        val second = RuntimeException("second", first)
        // initCause makes the two exceptions each other's cause, so classify has to stop walking
        // the chain instead of looping forever.
        first.initCause(second)
        assertEquals(FailureCategory.DATA_OR_UNKNOWN, category(first))
    }

    @Test
    fun longStackTracesAreCapped() {
        val trace = ErrorClassifier.stackTraceOf(RuntimeException("x".repeat(10_000)))
        // The trace is cut to 4,000 characters and then gets the marker appended, so the result is
        // exactly 4,000 plus the marker's length.
        assertEquals(4_000 + "\n[truncated]".length, trace.length)
        assertTrue(trace.endsWith("\n[truncated]"))
    }
}
