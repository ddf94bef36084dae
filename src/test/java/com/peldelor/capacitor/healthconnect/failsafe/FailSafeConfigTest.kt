/*
 * Checks that FailSafeConfig.fromJSONObject reads the caller's options. Known keys override the
 * defaults, while null, missing or wrongly typed values leave them. Numbers below their floor are
 * raised to it, and an unknown mode name throws.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailSafeConfigTest {
    @Test
    fun readsTheCallersOptions() {
        val config = FailSafeConfig.fromJSONObject(
            JSONObject("""{"mode":"isolatedProcess","maxRecoveryDepth":5,"pageTimeoutMillis":2000,"debugSimulateReaderCrash":true}"""),
        )
        assertEquals(
            FailSafeConfig(ReaderMode.ISOLATED_PROCESS, maxRecoveryDepth = 5, pageTimeoutMillis = 2_000, debugSimulateReaderCrash = true),
            config,
        )
    }

    @Test
    fun missingOrUnreadableKeysTakeTheDefaults() {
        assertEquals(FailSafeConfig(), FailSafeConfig.fromJSONObject(null))
        assertEquals(FailSafeConfig(), FailSafeConfig.fromJSONObject(JSONObject()))
        // A string where a number belongs is ignored rather than rejected, so the whole config
        // stays default.
        assertEquals(FailSafeConfig(), FailSafeConfig.fromJSONObject(JSONObject("""{"maxRecoveryDepth":"deep"}""")))
    }

    @Test
    fun badValuesAreRaisedToTheirFloors() {
        val config = FailSafeConfig.fromJSONObject(
            JSONObject(
                """{"minimumRecoveryWindowMillis":0,"maxRecoveryDepth":-1,"maxRecoveryRequestsPerRecordType":-1,
                "maxTransientRetries":-1,"transientBackoffMillis":-5,"pageTimeoutMillis":0,"bindTimeoutMillis":-1}""",
            ),
        )
        // Every value given lies below its floor, so each comes back as its floor; the mode key is
        // absent and stays LEGACY, the default.
        assertEquals(FailSafeConfig(ReaderMode.LEGACY, 1, 0, 0, 0, 0, 1_000, 1_000), config)
    }

    @Test
    fun everyModeIsReadByItsNameAndAnUnknownModeThrows() {
        ReaderMode.values().forEach {
            // toJsonValue must give exactly the name fromJSONObject reads, so every enum value
            // round-trips.
            assertEquals(it, FailSafeConfig.fromJSONObject(JSONObject().put("mode", it.toJsonValue())).mode)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Unlike a badly typed number, an unknown mode is an error, not a fallback to the
            // default.
            FailSafeConfig.fromJSONObject(JSONObject().put("mode", "turbo"))
        }
    }
}
