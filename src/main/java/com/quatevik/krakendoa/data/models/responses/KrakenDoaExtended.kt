/*
 * Carries one direction-of-arrival reading plus the vehicle location and two extra bearings tied
 * to it. Every property has a default, so a no-argument call yields zeros, empty strings, an empty
 * array and a default LocationModel. equals and hashCode are hand-written because the generated
 * data-class versions would compare the FloatArray by reference.
 */
package com.quatevik.krakendoa.data.models.responses

import com.quatevik.krakendoa.data.models.LocationModel

data class KrakenDoaExtended(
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
    val krakenLng: Double = 0.0,
    val vehicleLocationModel: LocationModel = LocationModel(),
    val serverBearing: Float = 0.0f,
    val myTravelBearing: Float = 0.0f
) {
    // Compares the DoA array by content; vehicle location and bearings are not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null or any object of another class fails here, which also makes the cast below safe.
        if (javaClass != other?.javaClass) return false

        other as KrakenDoaExtended

        if (doaTimestamp != other.doaTimestamp) return false
        if (confidence != other.confidence) return false
        if (power != other.power) return false
        if (frequency != other.frequency) return false
        if (antType != other.antType) return false
        if (latency != other.latency) return false
        if (stnId != other.stnId) return false
        // Two distinct arrays holding [1.0, 2.0] in the same order count as equal here.
        if (!doaArray.contentEquals(other.doaArray)) return false
        if (krakenBearing != other.krakenBearing) return false
        if (krakenLtd != other.krakenLtd) return false
        if (krakenLng != other.krakenLng) return false

        return true
    }

    /**
     * Mixes the same eleven fields that equals checks, so equal objects always share a hash; each
     * step multiplies the running value by 31 before adding the next field's hash.
     */
    override fun hashCode(): Int {
        var result = doaTimestamp.hashCode()
        result = 31 * result + confidence.hashCode()
        result = 31 * result + power.hashCode()
        result = 31 * result + frequency.hashCode()
        result = 31 * result + antType.hashCode()
        result = 31 * result + latency
        result = 31 * result + stnId.hashCode()
        result = 31 * result + doaArray.contentHashCode()
        result = 31 * result + krakenBearing.hashCode()
        result = 31 * result + krakenLtd.hashCode()
        result = 31 * result + krakenLng.hashCode()
        return result
    }
}
