/*
 * Checks that a page request survives the trip to the reader process. Each kind of time range
 * resolves to its bounds, and a request with its output path comes back equal from a round trip
 * through requestToBundle and requestFromBundle.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderIpcTest {
    @Test
    fun aRequestReachesTheReaderWithEveryKindOfTimeRange() {
        // A minute after T0, so After's open end is easy to tell from T0.
        val now = T0.plusSeconds(60)
        val ranges = listOf(TimeRange.Before(T0), TimeRange.After(T0), TEN_HOURS)
        assertEquals(
            listOf(Instant.EPOCH to T0, T0 to now, T0 to TEN_HOURS.end),
            ranges.map { it.lowerBound() to it.upperBound(now) },
        )
        for (range in ranges) {
            // Non-default values in every field, so a field dropped or swapped in the bundle
            // breaks equality.
            val request = PageRequest("run-7", "Weight", range, "token", 50, false, setOf("com.example"), 2, 3, true)
            assertEquals(request to "/out.json", ReaderIpc.requestFromBundle(ReaderIpc.requestToBundle(request, "/out.json")))
        }
    }
}
