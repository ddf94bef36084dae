/*
 * Checks RecoveryController with the in-process reader over the stub client's store. The tests
 * cover normal paging, skipping an unreadable record, the depth and request limits, descending
 * reads, retries with backoff, configuration failures and a simulated reader crash. The outcome's
 * records and stats and the in-memory journal are compared against hourly Steps records whose ids
 * name their hour.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.units.Mass
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

val T0: Instant = Instant.parse("2026-01-01T00:00:00Z")
/**
 * Covers records at hours 0 to 9; the stub client matches by start time with an exclusive end.
 */
val TEN_HOURS = TimeRange.Between(T0, T0.plus(Duration.ofHours(10)))

/** A Steps record starting [hour] hours after [T0]; a negative [count] cannot be read back. */
fun steps(hour: Int, count: Long = 100): StepsRecord {
    val start = T0.plus(Duration.ofHours(hour.toLong()))
    // Each record lasts ten minutes and has the id steps-<hour>, which the tests use to check
    // order and completeness.
    return StepsRecord(start, start.plusSeconds(600), count, Metadata("steps-$hour", DataOrigin("com.example")))
}

/** Ten hourly Steps records, the one at hour 5 unreadable. */
fun tenHoursWithOneBad() = (0 until 10).map { steps(it, if (it == 5) -1 else 100) }

fun ids(outcome: RecoveryController.Outcome) = outcome.records.map { it.getJSONObject("metadata").getString("id") }

@RunWith(RobolectricTestRunner::class)
class RecoveryControllerTest {
    private val client = HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
    private val journal = InMemoryFailureJournal()
    /**
     * The sleeper records the backoff delays instead of waiting, so retry tests run at once and
     * can check each delay.
     */
    private val sleeps = mutableListOf<Long>()

    private fun insert(records: List<Record>) = runBlocking { client.insertRecords(records) }

    private fun read(
        config: FailSafeConfig = FailSafeConfig(mode = ReaderMode.IN_PROCESS),
        reader: PageReader = InProcessPageReader(client),
        recordType: String = "Steps",
        ascending: Boolean = true,
    ) = runBlocking {
        RecoveryController(reader, config, journal, sleeper = { sleeps.add(it) })
            .readAll(recordType, TEN_HOURS, 2, ascending, emptySet())
    }

    /**
     * A client whose every read fails with [error]; inserting does nothing.
     */
    private fun throwingClient(error: Exception) = object : HealthConnectClient {
        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> = throw error

        override suspend fun insertRecords(records: List<Record>) = Unit
    }

    @Test
    fun readsEveryPageAndReturnsEachRecordOnce() {
        // Stores seven hourly Steps records, a second copy of steps(3) with the same id, and one
        // Weight record.
        insert((0 until 7).map { steps(it) } + steps(3) + WeightRecord(T0, Mass.kilograms(72.5), Metadata("weight-0", DataOrigin("com.example"))))
        val outcome = read()
        assertEquals((0 until 7).map { "steps-$it" }, ids(outcome))
        assertEquals(T0.toString(), outcome.records[0].getString("startTime"))
        assertEquals(100, outcome.records[0].getLong("count"))
        assertEquals(ReadStats.STATUS_SUCCESS, outcome.stats.status)
        // Eight stored Steps records, counting the duplicate, in pages of two make four normal
        // reads, yet the duplicate id is returned only once.
        assertEquals(4, outcome.stats.normalReads)

        val weight = read(recordType = "Weight").records.single()
        assertEquals(T0.toString(), weight.getString("time"))
        assertEquals(72.5, weight.getDouble("weight"), 0.0)
    }

    @Test
    fun skipsTheUnreadableRecordInASmallWindowAndReturnsTheRest() {
        insert(tenHoursWithOneBad())
        val outcome = read()
        // All ten hours except the unreadable hour 5.
        assertEquals((0 until 10).filter { it != 5 }.map { "steps-$it" }, ids(outcome))

        val stats = outcome.stats.toJSONObject(ReaderMode.IN_PROCESS)
        assertEquals("inProcess", stats.getString("mode"))
        assertEquals(ReadStats.STATUS_SUCCESS_WITH_SKIPPED, stats.getString("status"))
        assertEquals(1, stats.getJSONArray("skippedRanges").length())
        val skip = stats.getJSONArray("skippedRanges").getJSONObject(0)
        val start = Instant.parse(skip.getString("start"))
        val end = Instant.parse(skip.getString("end"))
        val bad = steps(5).startTime
        // The skip holds the bad record's start and is at most a second wide: recovery narrowed
        // the failing page down to the minimum window.
        assertTrue(!bad.isBefore(start) && bad.isBefore(end))
        assertTrue(Duration.between(start, end).toMillis() <= 1_000)
        assertTrue(skip.getString("reason").startsWith("minimumRecoveryWindow"))
        assertEquals(FailureCategory.DATA_OR_UNKNOWN.name, skip.getString("category"))
        // The journal received exactly the skips that the stats report.
        assertEquals(outcome.stats.skippedRanges, journal.skips)
    }

    @Test
    fun recoveryStopsAtTheDepthAndRequestLimits() {
        insert(tenHoursWithOneBad())
        // The remainder starts at the last committed record of the ascending read.
        val byDepth = read(FailSafeConfig(maxRecoveryDepth = 0)).stats.skippedRanges.single()
        assertEquals("maxRecoveryDepth (0) reached", byDepth.reason)
        // With pages of two, hours 0-1 and 2-3 read fine and the page holding hours 4 and 5 fails,
        // so the skip runs from hour 3 to the end of TEN_HOURS.
        assertEquals(steps(3).startTime, byDepth.start)
        assertEquals(TEN_HOURS.end, byDepth.end)

        // With no recovery requests allowed, the skip carries the budget reason instead of the
        // depth one.
        val byBudget = read(FailSafeConfig(maxRecoveryRequestsPerRecordType = 0)).stats.skippedRanges.single()
        assertEquals("maxRecoveryRequestsPerRecordType (0) reached", byBudget.reason)
    }

    @Test
    fun descendingReadRecoversFromTheStartOfTheRange() {
        insert(tenHoursWithOneBad())
        val ids = ids(read(ascending = false))
        // Descending, hours 9-8 and 7-6 come back in the first two pages; the rest arrive in
        // whatever order recovery gives, so only the set and the count are checked.
        assertEquals(listOf("steps-9", "steps-8", "steps-7", "steps-6"), ids.take(4))
        assertEquals((0 until 10).filter { it != 5 }.map { "steps-$it" }.toSet(), ids.toSet())
        assertEquals(9, ids.size)
    }

    @Test
    fun transientFailureIsRetriedWithGrowingBackoffThenFails() {
        val config = FailSafeConfig(maxTransientRetries = 2, transientBackoffMillis = 100)
        val failure = assertThrows(RecoveryController.TransientFailure::class.java) {
            read(config, InProcessPageReader(throwingClient(IOException("connection reset"))))
        }
        assertEquals(FailureCategory.TRANSIENT, failure.descriptor.category)
        // The backoff doubles from 100 to 200 ms over two retries, and all three attempts are
        // journaled.
        assertEquals(listOf(100L, 200L), sleeps)
        assertEquals(listOf(1, 2, 3), journal.failures.map { it.first.attempt })
    }

    @Test
    fun configurationFailureEndsTheReadWithoutRetry() {
        insert(listOf(steps(0)))
        // HeartRate is not in RecordTypeRegistry, and the resulting UnsupportedOperationException
        // is a configuration failure: one journaled attempt, no backoff.
        val failure = assertThrows(RecoveryController.ConfigurationFailure::class.java) { read(recordType = "HeartRate") }
        assertEquals(UnsupportedOperationException::class.java.name, failure.descriptor.exceptionClass)
        assertEquals(1, journal.failures.size)
        assertTrue(sleeps.isEmpty())
    }

    @Test
    fun simulatedReaderCrashFailsOnceAndIsRetried() {
        insert((0 until 3).map { steps(it) })
        // With the config flag set and a debuggable reader, the first attempt fails once and the
        // retry brings all three records.
        val outcome = read(FailSafeConfig(debugSimulateReaderCrash = true), InProcessPageReader(client, debuggable = true))
        assertEquals(3, outcome.records.size)
        assertEquals(1, outcome.stats.retries)
        // The journaled request carries the debugCrashReader flag, which tells this failure apart
        // from a real crash.
        assertTrue(journal.failures.single().first.debugCrashReader)
    }
}
