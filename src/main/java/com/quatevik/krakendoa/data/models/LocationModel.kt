/*
 * Immutable location snapshot whose fields all default to zero.
 */
package com.quatevik.krakendoa.data.models

data class LocationModel(
    val lng: Double = 0.0,
    val ltd: Double = 0.0,
    val speed: Float = 0f,
    val bearing: Float = 0f,
    val altitude: Float = 0f,
)
