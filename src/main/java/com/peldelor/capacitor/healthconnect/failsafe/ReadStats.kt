/*
 * Collects counters and skipped ranges for a paged read and reports them as one JSON object tagged
 * with the reader mode and a derived status.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReadStats {
    /**
     * Counters start at zero and are public vars; this class itself only reads them when building
     * JSON.
     */
    var normalReads: Int = 0
    var retries: Int = 0
    var recoveryReads: Int = 0
    var readerCrashes: Int = 0
    var maxRecoveryDepth: Int = 0

    val skippedRanges = mutableListOf<SkippedRange>()

    /**
     * Recomputed on each access: any skipped range turns SUCCESS into
     * SUCCESS_WITH_SKIPPED_HEALTH_CONNECT_DATA, and the two FAILED constants are never returned
     * here.
     */
    val status: String
        get() = if (skippedRanges.isEmpty()) {
            STATUS_SUCCESS
        } else {
            STATUS_SUCCESS_WITH_SKIPPED
        }

    @Throws(JSONException::class)
    fun toJSONObject(mode: ReaderMode): JSONObject = JSONObject().apply {
        put("mode", mode.toJsonValue())
        put("status", status)
        put("normalReads", normalReads)
        put("retries", retries)
        put("recoveryReads", recoveryReads)
        put("readerCrashes", readerCrashes)
        put("maxRecoveryDepth", maxRecoveryDepth)
        put("skippedRanges", JSONArray(skippedRanges.map { it.toJSONObject() }))
    }

    companion object {
        const val STATUS_SUCCESS = "SUCCESS"
        const val STATUS_SUCCESS_WITH_SKIPPED = "SUCCESS_WITH_SKIPPED_HEALTH_CONNECT_DATA"
        const val STATUS_FAILED_TRANSIENT = "FAILED_TRANSIENT"
        const val STATUS_FAILED_CONFIGURATION = "FAILED_CONFIGURATION"
    }
}
