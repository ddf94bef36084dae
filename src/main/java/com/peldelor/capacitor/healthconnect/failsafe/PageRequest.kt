/*
 * Describes one page read of a record type over a time range, carrying the paging token, page
 * size, order, origin filter and attempt counters, and can summarise itself as JSON.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PageRequest(
    val requestId: String,
    val recordType: String,
    val timeRange: TimeRange,
    val pageToken: String?,
    val pageSize: Int,
    val ascendingOrder: Boolean,
    val dataOrigins: Set<String>,
    val attempt: Int,
    val recoveryDepth: Int,
    val debugCrashReader: Boolean = false,
) {
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject = JSONObject().apply {
        put("requestId", requestId)
        put("recordType", recordType)
        put("timeRange", timeRange.toJSONObject())
        // Only whether a token exists is written, and debugCrashReader is left out of the JSON
        // entirely.
        put("hasPageToken", pageToken != null)
        put("pageSize", pageSize)
        put("ascendingOrder", ascendingOrder)
        put("dataOrigins", JSONArray(dataOrigins.toList()))
        put("attempt", attempt)
        put("recoveryDepth", recoveryDepth)
    }
}
