// Stand-in for the Health Connect client library's mass unit.
package androidx.health.connect.client.units

class Mass private constructor(val inKilograms: Double) {
    companion object {
        fun kilograms(value: Double) = Mass(value)
    }
}
