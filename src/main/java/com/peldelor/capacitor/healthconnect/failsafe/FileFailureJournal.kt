package com.peldelor.capacitor.healthconnect.failsafe

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant
import org.json.JSONObject

/**
 * [FailureJournal] backed by an append-only JSONL file. The main process writes to
 * [MAIN_FILE_NAME] and the reader process to [READER_FILE_NAME]. Every entry is written with a
 * single `appendText` call; a torn or unparsable line is skipped by [readEntries].
 *
 * Storage is bounded: once a file exceeds [maxBytes] it is rotated to a single `.1` file.
 *
 * Writes are best-effort and never throw: a failed write is silently dropped.
 */
class FileFailureJournal(
    private val file: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val clock: () -> Instant = { Instant.now() },
) : FailureJournal {

    override fun recordFailure(request: PageRequest, failure: FailureDescriptor) {
        append(
            JSONObject().apply {
                put("event", "failure")
                put("at", clock().toString())
                put("request", request.toJSONObject())
                put("category", failure.category.name)
                put("exceptionClass", failure.exceptionClass)
                put("message", failure.message)
                put("stackTrace", failure.stackTrace)
                put("readerCrashed", failure.readerCrashed)
                put("sdkInt", sdkInt())
            },
        )
    }

    override fun recordSkip(skip: SkippedRange) {
        append(
            JSONObject().apply {
                put("event", "skip")
                put("at", clock().toString())
                put("skip", skip.toJSONObject())
                put("sdkInt", sdkInt())
            },
        )
    }

    /**
     * Records an uncaught exception. [activeRequest] is the Health Connect request in flight at the
     * time of the crash (null if none), linking the crash to the query that was being read.
     */
    fun recordUncaught(threadName: String, throwable: Throwable, activeRequest: PageRequest?) {
        append(
            JSONObject().apply {
                put("event", "uncaught")
                put("at", clock().toString())
                put("thread", threadName)
                // org.json drops a key whose value is null, so an uncaught entry with no active
                // request has no "request" field.
                put("request", activeRequest?.toJSONObject())
                put("exceptionClass", throwable.javaClass.name)
                put("message", throwable.message)
                put("stackTrace", ErrorClassifier.stackTraceOf(throwable))
                put("sdkInt", sdkInt())
            },
        )
    }

    /** All entries of this journal's file (rotated file first), oldest first, capped at [limit]. */
    @Synchronized
    fun readEntries(limit: Int = Int.MAX_VALUE): List<JSONObject> {
        val entries = mutableListOf<JSONObject>()
        // The rotated file is read first because it holds the older entries, which keeps the
        // result oldest first.
        val lines = listOf(rotatedFile(), file)
            .flatMap { f -> if (f.exists()) f.readLines() else emptyList() }
        for (line in lines) {
            if (line.isBlank()) continue
            try { entries.add(JSONObject(line)) } catch (_: Exception) { /* torn line: skip */ }
        }
        // Keeps the newest entries. A negative limit makes takeLast throw.
        return if (entries.size > limit) entries.takeLast(limit) else entries
    }

    @Synchronized
    fun clear() {
        rotatedFile().delete()
        file.delete()
    }

    // The lock belongs to this instance. The factories build a new instance on every call, so two
    // instances over the same file do not share it.
    @Synchronized
    private fun append(entry: JSONObject) {
        try {
            file.parentFile?.mkdirs()
            // The size check runs before the write, so a file can exceed maxBytes by one entry.
            // With the default 524288 bytes, disk use stays near 1 MiB across the live and `.1`
            // files.
            if (file.exists() && file.length() > maxBytes) {
                // Only one rotated generation is kept; the older `.1` contents are discarded here.
                rotatedFile().delete()
                file.renameTo(rotatedFile())
            }
            // One appendText call per entry, with the newline as the record separator that
            // readEntries splits on.
            file.appendText(entry.toString() + "\n")
        } catch (_: Exception) {
            // Diagnostics are best-effort by design.
        }
    }

    private fun rotatedFile() = File(file.parentFile, file.name + ".1")

    private fun sdkInt(): Int = try {
        Build.VERSION.SDK_INT
    } catch (_: Throwable) {
        0 // Build unavailable off-device
    }

    companion object {
        const val DIRECTORY_NAME = "health_connect_failsafe"
        const val MAIN_FILE_NAME = "journal-main.jsonl"
        const val READER_FILE_NAME = "journal-reader.jsonl"
        const val DEFAULT_MAX_BYTES = 512 * 1024L

        /** Shared storage directory under the app's filesDir. */
        fun directory(context: Context): File = File(context.filesDir, DIRECTORY_NAME)

        /** Main-runtime process journal. */
        fun forMainProcess(context: Context): FileFailureJournal =
            FileFailureJournal(File(directory(context), MAIN_FILE_NAME))

        /** Reader-process journal. */
        fun forReaderProcess(context: Context): FileFailureJournal =
            FileFailureJournal(File(directory(context), READER_FILE_NAME))

        /** Combined log across both processes, oldest first, capped at [limit] entries. */
        fun readAll(context: Context, limit: Int = 200): List<JSONObject> {
            val all = forMainProcess(context).readEntries() + forReaderProcess(context).readEntries()
            // Entries from the two processes interleave in time. sortedBy is stable, so entries
            // with equal timestamps keep main-before-reader order.
            val sorted = all.sortedBy { it.optString("at") }
            return if (sorted.size > limit) sorted.takeLast(limit) else sorted
        }

        /** Deletes both processes' entire log. */
        fun clearAll(context: Context) {
            forMainProcess(context).clear()
            forReaderProcess(context).clear()
        }
    }
}
