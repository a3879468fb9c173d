/*
 * Carries one direction-of-arrival reading as plain values, the same eleven fields
 * KrakenDoaExtended compares, with defaults that allow a no-argument call. equals and hashCode are
 * hand-written so the FloatArray counts by content, keeping instances usable as set members or map
 * keys.
 */
package com.quatevik.krakendoa.data.models.responses

data class KrakenDoaResponse(
    val doaTimestamp: Long = 0,
    val confidence: Double = 0.0,
    val power: Float = 0.0f,
    val frequency: Long = 0L,
    val antType: String = "",
    val latency: Int=0,
    val stnId: String = "",
    val doaArray: FloatArray = floatArrayOf(),
    val krakenBearing: Float = 0.0f,
    val krakenLtd: Double = 0.0,
    val krakenLng: Double = 0.0
) {
    // Compares the DoA array by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null or any other class returns false here, so the cast below cannot fail.
        if (javaClass != other?.javaClass) return false

        other as KrakenDoaResponse

        if (doaTimestamp != other.doaTimestamp) return false
        if (confidence != other.confidence) return false
        if (power != other.power) return false
        if (frequency != other.frequency) return false
        if (antType != other.antType) return false
        if (latency != other.latency) return false
        if (stnId != other.stnId) return false
        if (!doaArray.contentEquals(other.doaArray)) return false
        if (krakenBearing != other.krakenBearing) return false
        if (krakenLtd != other.krakenLtd) return false
        if (krakenLng != other.krakenLng) return false

        return true
    }

    /**
     * Folds each field in order with a factor of 31, using every field equals checks, so equal
     * readings hash alike.
     */
    override fun hashCode(): Int {
        var result = doaTimestamp.hashCode()
        result = 31 * result + confidence.hashCode()
        result = 31 * result + power.hashCode()
        result = 31 * result + frequency.hashCode()
        result = 31 * result + antType.hashCode()
        result = 31 * result + latency
        result = 31 * result + stnId.hashCode()
        // contentHashCode pairs with contentEquals above: arrays with the same values in the same
        // order give the same hash, whatever the instance.
        result = 31 * result + doaArray.contentHashCode()
        result = 31 * result + krakenBearing.hashCode()
        result = 31 * result + krakenLtd.hashCode()
        result = 31 * result + krakenLng.hashCode()
        return result
    }
}
