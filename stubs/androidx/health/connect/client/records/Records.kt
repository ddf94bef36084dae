// Stand-in for the Health Connect client library's record classes.
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import java.time.Instant

interface Record {
    val metadata: Metadata
}

/**
 * Unlike the library, count and time order go unchecked.
 */
class StepsRecord(
    val startTime: Instant,
    val endTime: Instant,
    val count: Long,
    override val metadata: Metadata,
) : Record

class WeightRecord(
    val time: Instant,
    val weight: Mass,
    override val metadata: Metadata,
) : Record
