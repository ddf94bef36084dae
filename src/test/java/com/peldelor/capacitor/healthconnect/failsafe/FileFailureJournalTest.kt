/*
 * Checks that FileFailureJournal writes failure, skip and uncaught entries as one JSON object per
 * line and reads them back oldest first. It also checks that the journal rotates to a single older
 * file, skips torn lines, and that readAll and clearAll act on the main and reader journals
 * together. journalAt fixes the clock, so the test sets entry times and merge order.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileFailureJournalTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A sample request reused for every entry; only its request id is checked here.
     */
    private val request = PageRequest("run-1", "Steps", TEN_HOURS, "token", 2, true, setOf("com.example"), 1, 0)
    private val failure = ErrorClassifier.describe(IllegalArgumentException("bad value"))

    /**
     * Each journal gets a fixed clock, so its entries carry a known time.
     */
    private fun journalAt(name: String, time: String, maxBytes: Long = FileFailureJournal.DEFAULT_MAX_BYTES) =
        FileFailureJournal(File(FileFailureJournal.directory(app), name), maxBytes) { Instant.parse(time) }

    private fun threads(entries: List<org.json.JSONObject>) = entries.map { it.getString("thread") }

    @Test
    fun writesFailureSkipAndUncaughtEntriesAsJsonLines() {
        val journal = FileFailureJournal.forMainProcess(app)
        journal.recordFailure(request, failure)
        journal.recordSkip(SkippedRange("Steps", TEN_HOURS.start, TEN_HOURS.end, 3, "minimumRecoveryWindow", failure))
        journal.recordUncaught("main", IllegalStateException("crash"), null)

        val lines = File(FileFailureJournal.directory(app), FileFailureJournal.MAIN_FILE_NAME).readLines()
        assertEquals(3, lines.size)
        // Entries come back oldest first, so destructuring gives them in the order written.
        val (failed, skipped, uncaught) = journal.readEntries()
        assertEquals("failure", failed.getString("event"))
        assertEquals("run-1", failed.getJSONObject("request").getString("requestId"))
        assertEquals("DATA_OR_UNKNOWN", failed.getString("category"))
        assertTrue(failed.getString("stackTrace").contains("bad value"))
        assertEquals("skip", skipped.getString("event"))
        assertEquals(3, skipped.getJSONObject("skip").getInt("recoveryDepth"))
        assertEquals("uncaught", uncaught.getString("event"))
        // With a null request, the entry has no request key at all rather than a null one.
        assertFalse(uncaught.has("request"))
    }

    @Test
    fun rotatesToOneOlderFileAndSkipsTornLines() {
        // A 1-byte limit makes every later write rotate first, and only one older file is kept, so
        // the third write drops t1.
        val journal = journalAt("small.jsonl", "2026-01-01T00:00:00Z", maxBytes = 1)
        (1..3).forEach { journal.recordUncaught("t$it", RuntimeException(), null) }
        val directory = FileFailureJournal.directory(app)
        assertEquals(listOf("small.jsonl", "small.jsonl.1"), directory.list()!!.sorted())
        assertEquals(listOf("t2", "t3"), threads(journal.readEntries()))

        // Appends half a JSON line; reading skips the line it cannot parse instead of failing.
        File(directory, "small.jsonl.1").appendText("{\"event\":\"unc\n")
        assertEquals(listOf("t2", "t3"), threads(journal.readEntries()))
        // A limit keeps the newest entries, not the first ones.
        assertEquals(listOf("t3"), threads(journal.readEntries(limit = 1)))
    }

    @Test
    fun readAllMergesBothProcessesOldestFirstAndClearAllEmptiesThem() {
        // Writes alternate between the main and reader files with rising clock times, so a correct
        // merge has to interleave the two.
        journalAt(FileFailureJournal.MAIN_FILE_NAME, "2026-01-01T00:00:01.000Z").recordUncaught("main-1", RuntimeException(), null)
        journalAt(FileFailureJournal.READER_FILE_NAME, "2026-01-01T00:00:02.000Z").recordUncaught("reader", RuntimeException(), request)
        journalAt(FileFailureJournal.MAIN_FILE_NAME, "2026-01-01T00:00:03.000Z").recordUncaught("main-2", RuntimeException(), null)

        assertEquals(listOf("main-1", "reader", "main-2"), threads(FileFailureJournal.readAll(app)))
        // With a limit of 2, the oldest merged entry is the one dropped.
        assertEquals(listOf("reader", "main-2"), threads(FileFailureJournal.readAll(app, limit = 2)))
        FileFailureJournal.clearAll(app)
        assertEquals(emptyList<String>(), FileFailureJournal.readAll(app))
    }
}
