/*
 * Resolves the record type name a caller passes to the record class to read, with an exact,
 * case-sensitive lookup.
 */
package com.peldelor.capacitor.healthconnect

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import kotlin.reflect.KClass

/** Maps the record type names that callers use to Health Connect record classes. */
object RecordTypeRegistry {
    /**
     * A type added here also needs a branch in Record.toJSONObject, or its records come back with
     * metadata only.
     */
    private val classes: Map<String, KClass<out Record>> =
        mapOf(
            "Steps" to StepsRecord::class,
            "Weight" to WeightRecord::class,
        )

    /** The class for [name]; an unknown name is a configuration failure, never retried. */
    fun requireClass(name: String): KClass<out Record> =
        classes[name] ?: throw UnsupportedOperationException("Unsupported record type: $name")
}
