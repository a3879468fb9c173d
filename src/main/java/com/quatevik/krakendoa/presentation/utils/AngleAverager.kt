package com.quatevik.krakendoa.presentation.utils

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Keeps at most angCount recent readings, and the oldest is dropped first.
 */
class AngleAverager(private val angCount: Int) {
    private val anglesList = mutableListOf<Triple<Double, Double, Double>>()

    /**
     * takes the current aoa and its confidence gets cos, sin and confidence of the aoa and
     * adds to the total list, the maximum size of the list will be equal to the average
     * parameter passed in, then gets the average angle of the list and returns it
     */
    fun addAngleAndGetAverage(
        angle: Double,
        confidence: Double
    ): Double {
        // Angles are stored as unit-vector components so that averaging ignores wraparound: 350°
        // and 10° average to 0°, not 180°.
        val cosAngle: Double = cos(Math.toRadians(angle))
        val sinAngle: Double = sin(Math.toRadians(angle))


        anglesList.add(Triple(cosAngle, sinAngle, confidence))
        // Each call adds only one entry, so a single removal keeps the window at angCount.
        if (anglesList.size > angCount) {
            anglesList.removeAt(0)
        }

        return getAverageAngle()
    }

    /**
     * Confidence-weighted mean of the stored (cos(angle), sin(angle), confidence) tuples,
     * returned as an angle in degrees
     */
    fun getAverageAngle(): Double {
        var avgCos = 0.0
        var avgSin = 0.0
        var totalConfidence = 0.0

        for ((cosVal, sinVal, confidence) in anglesList) {
            avgCos += cosVal * confidence
            avgSin += sinVal * confidence
            totalConfidence += confidence
        }

        avgCos /= totalConfidence
        avgSin /= totalConfidence

        // atan2 yields -180..180 degrees, so results are not normalized to 0..360.
        var resultAngle = atan2(avgSin, avgCos)
        resultAngle = resultAngle * 180 / PI
        return resultAngle
    }

    fun resetAverager() {
        anglesList.clear()
    }

    /**
     * Angle in degrees built from the medians of the stored cos(angle) and sin(angle) values
     */
    fun getMedianAngle(): Double {
        // Calculate median
        val cosList = mutableListOf<Double>()
        val sinList = mutableListOf<Double>()
        for ((cosVal, sinVal, _) in anglesList) {
            cosList.add(cosVal)
            sinList.add(sinVal)
        }

        cosList.sort()
        sinList.sort()

        val cosMedian: Double
        val sinMedian: Double
        // With an even count this takes the mean of the two middle values; with an odd count it
        // takes the middle one.
        if (cosList.size % 2 == 0) {
            cosMedian = (cosList[cosList.size / 2] + cosList[cosList.size / 2 - 1]) / 2
        } else {
            cosMedian = cosList[cosList.size / 2]
        }

        if (sinList.size % 2 == 0) {
            sinMedian = (sinList[sinList.size / 2] + sinList[cosList.size / 2 - 1]) / 2
        } else {
            sinMedian = sinList[sinList.size / 2]
        }

        var resultAngle = atan2(sinMedian, cosMedian)
        resultAngle = resultAngle * 180 / PI
        return resultAngle
    }
}
