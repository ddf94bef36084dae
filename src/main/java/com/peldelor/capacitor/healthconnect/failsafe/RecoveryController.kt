/*
 * Reads every page of one record type over a time range through a PageReader and, when a page
 * keeps failing, splits the unread remainder into smaller windows so the rest of the range can
 * still be collected. readAll runs one paged pass at depth 0. If that pass fails, it hands the
 * resume point to recover, which halves the window at its midpoint and reads each half with
 * readRangePaged, going one level deeper for any half that fails. Each page read goes through
 * readPageWithRetry, which throws on configuration failures, retries transient failures with
 * backoff and then throws, and returns a data-or-unknown failure after one reset. Committed
 * records, their ids, the counters and the stats are instance state shared across the recursion,
 * so an instance serves a single readAll call.
 */
package com.peldelor.capacitor.healthconnect.failsafe

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject

class RecoveryController(
  private val reader: PageReader,
  private val config: FailSafeConfig,
  private val journal: FailureJournal,
  private val clock: () -> Instant = { Instant.now() },
  private val sleeper: suspend (Long) -> Unit = { delay(it) }
) {
  // Neither recover nor readAll catches this, so a configuration failure at any recovery depth
  // ends the whole read.
  class ConfigurationFailure(val descriptor: FailureDescriptor) :
    Exception(
      "Health Connect configuration or permission failure: " +
        descriptor.exceptionClass +
        ": " +
        descriptor.message
    )

  // Thrown once maxTransientRetries is used up on one page; like ConfigurationFailure, it escapes
  // readAll instead of triggering bisection.
  class TransientFailure(val descriptor: FailureDescriptor) :
    Exception(
      "Health Connect transient failure after bounded retries: " +
        descriptor.exceptionClass +
        ": " +
        descriptor.message
    )

  data class Outcome(val records: List<JSONObject>, val stats: ReadStats)

  // Records in commit order; this same list is returned in Outcome.
  private val committed = ArrayList<JSONObject>()
  // Prevents duplicates when a resumed window re-reads records already committed, since a window
  // resumes at the highest start time already seen.
  private val committedIds = HashSet<String>()
  private val stats = ReadStats()
  private val runId = UUID.randomUUID().toString().substring(0, 8)
  private var requestCounter = 0
  // Counts only requests made at depth above 0, retries included, and is compared against
  // maxRecoveryRequestsPerRecordType.
  private var recoveryRequests = 0
  private var crashSimulated = false
  private lateinit var recordType: String
  private var pageSize = 1_000
  private var ascendingOrder = true
  private var dataOrigins: Set<String> = emptySet()
  private var started = false

  suspend fun readAll(
    recordType: String,
    timeRange: TimeRange,
    pageSize: Int,
    ascendingOrder: Boolean,
    dataOrigins: Set<String>
  ): Outcome {
    // The committed records, ids and counters from a previous run would otherwise carry over.
    check(!started) { "RecoveryController can only be used once" }
    started = true
    this.recordType = recordType
    this.pageSize = pageSize
    this.ascendingOrder = ascendingOrder
    this.dataOrigins = dataOrigins

    val intendedStart = timeRange.lowerBound()
    // The upper bound is evaluated once, so every recovery window shares the same fixed end.
    val intendedEnd = timeRange.upperBound(clock())
    val outcome = readRangePaged(timeRange, intendedStart, intendedEnd, depth = 0)
    if (outcome is RangeOutcome.Failed) {
      recover(outcome.remainderStart, intendedEnd, 1, outcome.failure)
    }
    return Outcome(committed, stats)
  }

  private suspend fun readRangePaged(
    timeRange: TimeRange,
    rangeStart: Instant,
    rangeEnd: Instant,
    depth: Int
  ): RangeOutcome {
    var pageToken: String? = null
    var highestCommitted: Instant? = null

    do {
      when (val result = readPageWithRetry(timeRange, pageToken, depth)) {
        is PageResult.Success -> {
          val pageHighest = commitPage(result.records)
          if (pageHighest != null) {
            highestCommitted = maxOfNullable(highestCommitted, pageHighest)
          }
          pageToken = result.nextPageToken
        }
        is PageResult.Failure -> {
          // In ascending order, reading resumes at the latest committed start time. For a range of
          // 00:00–06:00 with 02:30 committed, the remainder is 02:30–06:00. In descending order,
          // or when no committed record had a start time, the whole range from rangeStart is
          // retried.
          val retrySeed = if (ascendingOrder && highestCommitted != null) highestCommitted else rangeStart
          val remainderStart = maxOf(retrySeed, rangeStart).coerceAtMost(rangeEnd)
          return RangeOutcome.Failed(remainderStart, result.failure)
        }
      }
    } while (pageToken != null)

    return RangeOutcome.Completed
  }

  /**
   * Reads a single page, keeping [pageToken] across attempts. Transient failures are retried with
   * increasing backoff up to the configured limit; data or unknown failures are retried once after
   * a reader reset.
   */
  private suspend fun readPageWithRetry(timeRange: TimeRange, pageToken: String?, depth: Int): PageResult {
    var transientRetries = 0
    var resetRetries = 0

    while (true) {
      val simulateCrash = config.debugSimulateReaderCrash && !crashSimulated
      if (simulateCrash) crashSimulated = true

      // The run prefix plus this counter gives every request, retries included, a distinct id.
      requestCounter++
      val request =
        PageRequest(
          requestId = "$runId-$requestCounter",
          recordType = recordType,
          timeRange = timeRange,
          pageToken = pageToken,
          pageSize = pageSize,
          ascendingOrder = ascendingOrder,
          dataOrigins = dataOrigins,
          attempt = transientRetries + resetRetries + 1,
          recoveryDepth = depth,
          debugCrashReader = simulateCrash
        )
      // Recovery reads draw on the per-record-type recovery budget that recover checks.
      if (depth > 0) {
        stats.recoveryReads++
        recoveryRequests++
      } else {
        stats.normalReads++
      }

      when (val result = reader.readPage(request)) {
        is PageResult.Success -> return result
        is PageResult.Failure -> {
          if (result.failure.readerCrashed) stats.readerCrashes++
          journal.recordFailure(request, result.failure)
          when (result.failure.category) {
            FailureCategory.CONFIGURATION -> throw ConfigurationFailure(result.failure)
            FailureCategory.TRANSIENT -> {
              // Give up once the bounded retries are exhausted.
              if (transientRetries >= config.maxTransientRetries) {
                throw TransientFailure(result.failure)
              }
              transientRetries++
              stats.retries++
              sleeper(config.transientBackoffMillis * transientRetries)
              reader.reset()
              continue
            }
            FailureCategory.DATA_OR_UNKNOWN -> {
              // A second data failure on the same page is returned, so the caller bisects instead
              // of retrying further.
              if (resetRetries >= 1) return result
              resetRetries++
              stats.retries++
              reader.reset()
              continue
            }
          }
        }
      }
    }
  }

  private suspend fun recover(
    rangeStart: Instant,
    rangeEnd: Instant,
    depth: Int,
    rootFailure: FailureDescriptor
  ) {
    val duration = Duration.between(rangeStart, rangeEnd)
    // Guards are checked in order, and each records the window as skipped with the root failure
    // that led here.
    when {
      depth > config.maxRecoveryDepth -> {
        recordSkip(rangeStart, rangeEnd, depth, cause = "maxRecoveryDepth (${config.maxRecoveryDepth}) reached", rootFailure = rootFailure)
        return
      }
      recoveryRequests >= config.maxRecoveryRequestsPerRecordType -> {
        recordSkip(
          rangeStart, rangeEnd, depth,
          cause = "maxRecoveryRequestsPerRecordType (${config.maxRecoveryRequestsPerRecordType}) reached",
          rootFailure = rootFailure
        )
        return
      }
      // Uses <=, so a window exactly at the minimum length is skipped rather than split.
      duration.toMillis() <= config.minimumRecoveryWindowMillis -> {
        recordSkip(
          rangeStart, rangeEnd, depth,
          cause = "minimumRecoveryWindow (${config.minimumRecoveryWindowMillis} ms) reached",
          rootFailure = rootFailure
        )
        return
      }
    }

    stats.maxRecoveryDepth = maxOf(stats.maxRecoveryDepth, depth)
    // Splits on whole milliseconds: 10:00–12:00 gives a midpoint of 11:00.
    val midpoint = rangeStart.plusMillis(duration.toMillis() / 2)
    listOf(rangeStart to midpoint, midpoint to rangeEnd).forEach { (start, end) ->
      if (recoveryRequests >= config.maxRecoveryRequestsPerRecordType) {
        recordSkip(
          start, end, depth,
          cause = "maxRecoveryRequestsPerRecordType (${config.maxRecoveryRequestsPerRecordType}) reached",
          rootFailure = rootFailure
        )
        return@forEach
      }
      val childRange = TimeRange.Between(start, end)
      // Both halves are read at the current depth. Only a half that fails goes one level deeper,
      // starting from its own remainder.
      when (val childOutcome = readRangePaged(childRange, start, end, depth)) {
        RangeOutcome.Completed -> Unit
        is RangeOutcome.Failed ->
          recover(childOutcome.remainderStart, end, depth + 1, childOutcome.failure)
      }
    }
  }

  private fun recordSkip(
    start: Instant,
    end: Instant,
    depth: Int,
    cause: String,
    rootFailure: FailureDescriptor
  ) {
    val skip =
      SkippedRange(
        recordType = recordType,
        start = start,
        end = end,
        recoveryDepth = depth,
        reason = cause,
        failure = rootFailure
      )
    stats.skippedRanges.add(skip)
    journal.recordSkip(skip)
  }

  private fun commitPage(records: List<JSONObject>): Instant? {
    var highest: Instant? = null
    records.forEach { record ->
      val id = record.optJSONObject("metadata")?.optString("id").takeIf { !it.isNullOrEmpty() }
      // A record with no metadata id is always committed and never deduplicated.
      if (id != null && !committedIds.add(id)) return@forEach
      committed.add(record)
      startTimeOf(record)?.let { highest = maxOfNullable(highest, it) }
    }
    return highest
  }

  private fun startTimeOf(record: JSONObject): Instant? {
    // Falls back to the time field. A missing or unparsable time gives null, so that record does
    // not move the resume point.
    val raw = record.optString("startTime").ifEmpty { record.optString("time") }
    if (raw.isEmpty()) return null
    return try {
      Instant.parse(raw)
    } catch (_: Exception) {
      null
    }
  }

  private fun maxOfNullable(current: Instant?, candidate: Instant): Instant =
    if (current == null || !candidate.isAfter(current)) current ?: candidate else candidate

  private sealed class RangeOutcome {
    object Completed : RangeOutcome()
    data class Failed(val remainderStart: Instant, val failure: FailureDescriptor) : RangeOutcome()
  }
}
