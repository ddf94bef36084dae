package com.peldelor.capacitor.healthconnect.failsafe

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.peldelor.capacitor.healthconnect.RecordTypeRegistry
import org.json.JSONException

/**
 * Reads one page of records per request. A reader can be reset between reads
 * and closed when it is no longer needed.
 */
interface PageReader {
    @Throws(JSONException::class)
    suspend fun readPage(request: PageRequest): PageResult

    /**
     * These defaults do nothing, so a stateless reader need not override them.
     */
    suspend fun reset() {}

    fun close() {}
}

// Converters from failsafe request types to Health Connect request types
internal fun TimeRange.toTimeRangeFilter(): TimeRangeFilter =
    when (this) {
        is TimeRange.Before -> TimeRangeFilter.before(time)
        is TimeRange.After -> TimeRangeFilter.after(time)
        is TimeRange.Between -> TimeRangeFilter.between(start, end)
    }

/**
 * Builds the Health Connect request for one page. A null pageToken reads the first page. Duplicate
 * origins collapse into the set, and an empty set applies no origin filter.
 */
internal fun PageRequest.toReadRecordsRequest():
    ReadRecordsRequest<out Record> =
    ReadRecordsRequest(
        recordType = RecordTypeRegistry.requireClass(this.recordType),
        timeRangeFilter = timeRange.toTimeRangeFilter(),
        dataOriginFilter = dataOrigins.map { DataOrigin(it) }.toSet(),
        ascendingOrder = ascendingOrder,
        pageSize = pageSize,
        pageToken = pageToken,
    )
