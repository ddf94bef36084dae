// Stand-in for the Health Connect client library's read request.
package androidx.health.connect.client.request

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/**
 * Unlike the library, no defaults and no positive pageSize check.
 */
class ReadRecordsRequest<T : Record>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
    val dataOriginFilter: Set<DataOrigin>,
    val ascendingOrder: Boolean,
    val pageSize: Int,
    val pageToken: String?,
)
