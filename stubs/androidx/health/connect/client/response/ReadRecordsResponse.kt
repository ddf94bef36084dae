// Stand-in for the Health Connect client library's read response.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/** A null [pageToken] marks the last page. */
class ReadRecordsResponse<T : Record>(
    val records: List<T>,
    val pageToken: String?,
)
