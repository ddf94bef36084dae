/*
 * Describes the time window of a read in three shapes: open at the start, open at the end, or
 * closed. lowerBound and upperBound turn any shape into a closed pair, using the epoch and a
 * caller-supplied now for the open sides. toJSONObject and fromJSONObject round-trip the shape
 * through a "type" tag and ISO-8601 instants.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * The time range of a read. Its JSON form carries instants as ISO-8601 strings, so the reader
 * process can rebuild a request from it.
 */
sealed class TimeRange {
    /**
     * Everything up to [time]; its lower bound is the epoch.
     */
    data class Before(val time: Instant) : TimeRange()

    /**
     * Everything from [time]; its upper bound is whatever now the caller passes.
     */
    data class After(val time: Instant) : TimeRange()

    data class Between(val start: Instant, val end: Instant) : TimeRange()

    /** The first instant of the range; an open start begins at the epoch. */
    fun lowerBound(): Instant =
        when (this) {
            is Before -> Instant.EPOCH
            is After -> time
            is Between -> start
        }

    /** The end of the range; an open end resolves to [now]. */
    fun upperBound(now: Instant): Instant =
        when (this) {
            is Before -> time
            is After -> now
            is Between -> end
        }

    /**
     * Each shape writes the "type" tag that fromJSONObject switches on, so the tags on both sides
     * must stay in step.
     */
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject = JSONObject().apply {
        when (this@TimeRange) {
            is Before -> put("type", "before").put("time", time.toString())
            is After -> put("type", "after").put("time", time.toString())
            is Between -> put("type", "between").put("start", start.toString()).put("end", end.toString())
        }
    }

    companion object {
        /**
         * A missing key or unknown tag throws JSONException, but a malformed instant makes
         * Instant.parse throw DateTimeParseException, which is not a JSONException.
         */
        @Throws(JSONException::class)
        fun fromJSONObject(obj: JSONObject): TimeRange =
            when (val type = obj.getString("type")) {
                "before" -> Before(Instant.parse(obj.getString("time")))
                "after" -> After(Instant.parse(obj.getString("time")))
                "between" -> Between(Instant.parse(obj.getString("start")), Instant.parse(obj.getString("end")))
                else -> throw JSONException("Unknown time range type: $type")
            }
    }
}
