package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONObject

/**
 * Immutable, sanitized view of the caller-supplied fail-safe pagination options.
 *
 * Every field carries a conservative default; [fromJSONObject] applies the defaults for any key the
 * caller omitted AND clamps caller-supplied numerics to safe floors so a bad value (negative, zero
 * timeout, etc.) can never disable a safeguard.
 */
data class FailSafeConfig(
    val mode: ReaderMode = ReaderMode.LEGACY,
    val minimumRecoveryWindowMillis: Long = 1_000L,
    val maxRecoveryDepth: Int = 40,
    val maxRecoveryRequestsPerRecordType: Int = 250,
    val maxTransientRetries: Int = 2,
    val transientBackoffMillis: Long = 500L,
    val pageTimeoutMillis: Long = 600_000L,
    val bindTimeoutMillis: Long = 30_000L,
    // Debug-only switch to simulate a reader crash. Defaults off.
    val debugSimulateReaderCrash: Boolean = false,
) {
    companion object {
        /**
         * Build a [FailSafeConfig] from a JSON [obj]. A null object or a missing key resolves to the
         * defaults; an out-of-range value is clamped to its floor.
         */
        fun fromJSONObject(obj: JSONObject?): FailSafeConfig {
            // A null object gives every default, including mode.
            if (obj == null) return FailSafeConfig()
            val defaults = FailSafeConfig()
            // A key that is missing or not numeric takes the default, and then floors apply. For
            // example, a negative maxTransientRetries becomes 0, and a pageTimeoutMillis of 0
            // becomes 1_000. debugSimulateReaderCrash is off unless the key is true.
            return FailSafeConfig(
                mode = ReaderMode.fromJsonValue(obj.optString("mode", "")),
                minimumRecoveryWindowMillis =
                    obj.optLong("minimumRecoveryWindowMillis", defaults.minimumRecoveryWindowMillis)
                        .coerceAtLeast(1L),
                maxRecoveryDepth = obj.optInt("maxRecoveryDepth", defaults.maxRecoveryDepth)
                    .coerceAtLeast(0),
                maxRecoveryRequestsPerRecordType =
                    obj.optInt("maxRecoveryRequestsPerRecordType", defaults.maxRecoveryRequestsPerRecordType)
                        .coerceAtLeast(0),
                maxTransientRetries = obj.optInt("maxTransientRetries", defaults.maxTransientRetries)
                    .coerceAtLeast(0),
                transientBackoffMillis =
                    obj.optLong("transientBackoffMillis", defaults.transientBackoffMillis).coerceAtLeast(0L),
                pageTimeoutMillis = obj.optLong("pageTimeoutMillis", defaults.pageTimeoutMillis)
                    .coerceAtLeast(1_000L),
                bindTimeoutMillis = obj.optLong("bindTimeoutMillis", defaults.bindTimeoutMillis)
                    .coerceAtLeast(1_000L),
                debugSimulateReaderCrash = obj.optBoolean("debugSimulateReaderCrash", false),
            )
        }
    }
}
