package com.peldelor.capacitor.healthconnect.failsafe

import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import java.util.concurrent.TimeoutException

/**
 * Maps a [Throwable] into a [FailureCategory] and builds the matching [FailureDescriptor].
 *
 * Classification order matters and walks up to eight links of the `cause` chain:
 *  1. [CONFIGURATION] — [SecurityException], [UnsupportedOperationException], an
 *     [IllegalStateException] mentioning a configuration keyword, or a `permission` message hit.
 *     Checked first so a permission failure is never swallowed by a broader transient rule.
 *  2. [TRANSIENT] — a `RemoteException` in the chain, an [IOException] or [TimeoutException],
 *     a rate-limit class name, or transient wording in the message.
 *  3. [DATA_OR_UNKNOWN] — anything else.
 */
object ErrorClassifier {
    private const val MAX_STACK_TRACE_CHARS = 4_000

    private val CONFIGURATION_KEYWORDS = listOf(
        "permission",
        "not available",
        "unavailable",
        "not installed",
        "not supported",
        "unsupported",
        "provider_update_required",
        "sdk_unavailable",
    )

    private val TRANSIENT_KEYWORDS = listOf(
        "rate limit",
        "rate-limit",
        "ratelimit",
        "quota",
        "too many requests",
        "deadobject",
        "dead object",
        "transaction failed",
        "binder",
        "timeout",
        "timed out",
    )

    /**
     * Order decides overlaps: a SecurityException caused by an IOException is CONFIGURATION,
     * because every configuration rule runs over the whole chain before any transient rule.
     */
    fun classify(throwable: Throwable): FailureCategory {
        val chain = causeChain(throwable)

        // 1) Anything in the chain that is unambiguously a configuration problem.
        if (chain.any { it is SecurityException || it is UnsupportedOperationException }) {
            return FailureCategory.CONFIGURATION
        }
        // An IllegalStateException without a configuration keyword falls through to the transient
        // and unknown rules.
        if (chain.any { it is IllegalStateException && mentions(it, CONFIGURATION_KEYWORDS) }) {
            return FailureCategory.CONFIGURATION
        }
        // Any exception type whose message contains "permission" counts, so it wins even over an
        // IOException in the same chain.
        if (chain.any { mentions(it, listOf("permission")) }) {
            return FailureCategory.CONFIGURATION
        }

        // 2) IPC / transport failures are transient.
        if (chain.any { isRemoteException(it) || it is IOException || it is TimeoutException }) {
            return FailureCategory.TRANSIENT
        }
        // The class-name check catches rate-limit exceptions whose message is null or lacks every
        // keyword.
        if (chain.any { it.javaClass.simpleName.contains("RateLimit", ignoreCase = true) || mentions(it, TRANSIENT_KEYWORDS) }) {
            return FailureCategory.TRANSIENT
        }

        // 3) Everything else is treated as a data/unknown failure.
        return FailureCategory.DATA_OR_UNKNOWN
    }

    /**
     * Build a [FailureDescriptor] for [throwable], classifying it by default. Callers that already
     * know the [category] or that the reader crashed can pass them explicitly.
     */
    fun describe(
        throwable: Throwable,
        category: FailureCategory = classify(throwable),
        readerCrashed: Boolean = false,
    ): FailureDescriptor {
        return FailureDescriptor(
            category = category,
            exceptionClass = throwable.javaClass.name,
            message = throwable.message,
            stackTrace = stackTraceOf(throwable),
            readerCrashed = readerCrashed,
        )
    }

    /**
     * Render [throwable]'s stack trace as a bounded string (capped at [MAX_STACK_TRACE_CHARS]).
     */
    fun stackTraceOf(throwable: Throwable): String {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        throwable.printStackTrace(printWriter)
        // Flush before reading so buffered output is in the StringWriter.
        printWriter.flush()
        val full = writer.toString()
        if (full.length <= MAX_STACK_TRACE_CHARS) return full
        // The suffix adds 12 characters, so the result can be up to 4_012 characters long.
        return full.substring(0, MAX_STACK_TRACE_CHARS) + "\n[truncated]"
    }

    /** Walk [throwable] and its `cause` chain (cycle-safe, at most eight entries). */
    private fun causeChain(throwable: Throwable): List<Throwable> {
        val chain = ArrayList<Throwable>()
        var current: Throwable? = throwable
        // Stops at a null cause, after eight entries, or on a throwable already listed, so a
        // self-referencing cause cannot loop forever.
        while (current != null && chain.size < 8 && !chain.contains(current)) {
            chain.add(current)
            current = current.cause
        }
        return chain
    }

    /** True when any class in [throwable]'s hierarchy is named `android.os.RemoteException`. */
    private fun isRemoteException(throwable: Throwable): Boolean {
        // Matching by name avoids a compile-time reference to the Android class. Walking
        // superclasses also matches subclasses such as DeadObjectException.
        var cls: Class<*>? = throwable.javaClass
        while (cls != null) {
            if (cls.name == "android.os.RemoteException") return true
            cls = cls.superclass
        }
        return false
    }

    private fun mentions(throwable: Throwable, keywords: List<String>): Boolean {
        // Locale.ROOT keeps keyword matching independent of the device locale. A null message
        // never matches.
        val message = throwable.message?.lowercase(Locale.ROOT) ?: return false
        return keywords.any { message.contains(it) }
    }
}
