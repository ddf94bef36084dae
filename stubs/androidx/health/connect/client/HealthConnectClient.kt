// Stand-in for the Health Connect client library, which no registry here serves: an in-memory
// store with the members that this project calls.
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import java.time.Instant
import java.util.WeakHashMap

interface HealthConnectClient {
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>

    suspend fun insertRecords(records: List<Record>)

    companion object {
        // The library's getOrCreate connects to the Health Connect provider and throws when it is
        // unavailable; this stub instead keeps one in-memory client per application context.
        private val clients = WeakHashMap<Context, HealthConnectClient>()

        /** One client per application context, so every caller in a process sees the same data. */
        fun getOrCreate(context: Context): HealthConnectClient =
            synchronized(clients) { clients.getOrPut(context.applicationContext) { InMemoryClient() } }
    }
}

/** Reads and writes hold the client's own lock. */
private class InMemoryClient : HealthConnectClient {
    private val stored = mutableListOf<Record>()

    override suspend fun insertRecords(records: List<Record>) {
        synchronized(this) { stored.addAll(records) }
    }

    /**
     * Records of the asked type whose start lies in the filter (start inclusive, end exclusive),
     * sorted by start, one page at a time; the page token is the offset of the next page.
     */
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val filter = request.timeRangeFilter
        val origins = request.dataOriginFilter
        val matching = synchronized(this) { stored.toList() }
            .filter { request.recordType.isInstance(it) }
            .filter { origins.isEmpty() || it.metadata.dataOrigin in origins }
            .filter { record ->
                val start = startOf(record)
                (filter.startTime == null || !start.isBefore(filter.startTime)) &&
                    (filter.endTime == null || start.isBefore(filter.endTime))
            }
            .sortedBy(::startOf)
            .let { if (request.ascendingOrder) it else it.reversed() }
        // This stub's page token is a plain decimal offset, whereas the library's tokens are
        // opaque strings from the provider.
        val offset = request.pageToken?.toInt() ?: 0
        val page = matching.drop(offset).take(request.pageSize)
        // Like a client meeting stored data that it cannot convert, the whole page fails.
        page.firstOrNull(::isNegative)?.let {
            throw IllegalArgumentException("Cannot convert record ${it.metadata.id}: value is negative")
        }
        val next = offset + page.size
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(page as List<T>, if (next < matching.size) next.toString() else null)
    }

    private fun startOf(record: Record): Instant =
        when (record) {
            is StepsRecord -> record.startTime
            is WeightRecord -> record.time
            else -> throw IllegalArgumentException("Unknown record ${record::class.simpleName}")
        }

    private fun isNegative(record: Record): Boolean =
        when (record) {
            is StepsRecord -> record.count < 0
            is WeightRecord -> record.weight.inKilograms < 0
            else -> false
        }
}
