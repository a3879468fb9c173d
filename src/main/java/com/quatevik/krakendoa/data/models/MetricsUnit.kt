/*
 * Unit systems, each with a display name and speed label.
 */
package com.quatevik.krakendoa.data.models

enum class MetricsUnit(val unitName: String, val measureName: String) {
    Metric(unitName = "Metric", measureName = "km/h"),
    Imperial(unitName = "Imperial", measureName = "mph")
}
