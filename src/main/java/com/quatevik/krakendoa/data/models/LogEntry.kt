/*
 * Mutable record of one bearing reading with its position, signal and station details. buildString
 * writes it as one comma-separated line, and toString returns that same text.
 */
package com.quatevik.krakendoa.data.models

class LogEntry(
        var timeStamp: Long,
        var latitude: Double,
        var longitude: Double,
        var gpsBearing: Float,
        var compassBearing: Float,
        var radioBearing: Float,
        var conf: Float,
        var pwr: Float,
        var freq: Long,
        var antType: String,
        var latency : Int,
        var stationBearingMode : String,
        var stn_id: String,
        var doaArray:FloatArray) {
    fun buildString(): StringBuilder {
        // The field order differs from the constructor: bearing, conf and pwr follow the
        // timestamp, and position comes after stn_id. Four literal R fields come next, then the
        // doa values joined with the default ", " separator, so an empty array leaves the line
        // ending in a comma.
        return StringBuilder()
            .append(timeStamp).append(", ")
            .append(radioBearing).append(", ")
            .append(conf).append(", ")
            .append(pwr).append(", ")
            .append(freq).append(", ")
            .append(antType).append(", ")
            .append(latency).append(", ")
            .append(stn_id).append(", ")
            .append(latitude).append(", ")
            .append(longitude).append(", ")
            .append(gpsBearing).append(", ")
            .append(compassBearing).append(", ")
            .append(stationBearingMode).append(", ")
            .append("R,R,R,R,")
            .append(doaArray.joinToString(transform = { i -> i.toString() }))
    }

    override fun toString(): String { return buildString().toString() }
}
