// Stand-in for the Health Connect client library's time filter.
package androidx.health.connect.client.time

import java.time.Instant

/** A null bound is open. */
class TimeRangeFilter private constructor(val startTime: Instant?, val endTime: Instant?) {
    companion object {
        fun before(endTime: Instant) = TimeRangeFilter(null, endTime)

        fun after(startTime: Instant) = TimeRangeFilter(startTime, null)

        /**
         * Unlike the library, a start not before the end passes.
         */
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
    }
}
