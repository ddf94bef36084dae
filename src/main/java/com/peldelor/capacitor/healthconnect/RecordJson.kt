/*
 * Turns a Health Connect record into the JSON the plugin returns. Every record gets a metadata
 * object with its id and origin package, and Steps and Weight records then add their own times and
 * value.
 */
package com.peldelor.capacitor.healthconnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import org.json.JSONObject

/** A record as JSON: its metadata, its times as ISO-8601 strings and its value. */
fun Record.toJSONObject(): JSONObject = JSONObject().apply {
    put(
        "metadata",
        JSONObject()
            .put("id", metadata.id)
            .put("dataOrigin", metadata.dataOrigin.packageName),
    )
    // Any other record type matches no branch and yields metadata only, with no time or value.
    when (val record = this@toJSONObject) {
        is StepsRecord -> {
            put("startTime", record.startTime.toString())
            put("endTime", record.endTime.toString())
            put("count", record.count)
        }
        is WeightRecord -> {
            put("time", record.time.toString())
            // The weight is written as a double in kilograms, whatever unit the record was built
            // with.
            put("weight", record.weight.inKilograms)
        }
    }
}
