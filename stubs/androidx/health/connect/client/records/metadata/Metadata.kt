// Stand-in for the Health Connect client library's record metadata.
package androidx.health.connect.client.records.metadata

data class DataOrigin(val packageName: String)

class Metadata(
    val id: String,
    val dataOrigin: DataOrigin,
)
