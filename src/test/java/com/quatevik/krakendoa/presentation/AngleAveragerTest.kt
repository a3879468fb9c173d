/*
 * Checks AngleAverager's weighted circular mean over a window of readings, and its median, against
 * values computed with atan2 of sine and cosine parts.
 */
package com.quatevik.krakendoa.presentation

import com.quatevik.krakendoa.presentation.utils.AngleAverager
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class AngleAveragerTest {
    @Test
    fun averagesAcrossNorthAndDropsTheOldestReading() {
        val averager = AngleAverager(2)
        averager.addAngleAndGetAverage(350.0, 1.0)
        // 350° and 10° average to 0°, not 180°, because the mean is taken over unit vectors rather
        // than raw degrees.
        assertEquals(0.0, averager.addAngleAndGetAverage(10.0, 1.0), 1e-9)
        // The window holds two readings: 350° falls out, 10° and 90° weighted 1:3 remain.
        val ten = Math.toRadians(10.0)
        // cos 90° is 0 and sin 90° is 1, so the 90° reading with weight 3 adds 3.0 to the sine sum
        // only.
        val expected = Math.toDegrees(atan2(sin(ten) + 3.0, cos(ten)))
        assertEquals(expected, averager.addAngleAndGetAverage(90.0, 3.0), 1e-9)
    }

    @Test
    fun medianTakesTheMiddleComponents() {
        val averager = AngleAverager(5)
        listOf(10.0, 20.0, 200.0).forEach { averager.addAngleAndGetAverage(it, 1.0) }
        // Middle cos is cos 20°, middle sin is sin 10°: the components are taken apart.
        val expected = Math.toDegrees(atan2(sin(Math.toRadians(10.0)), cos(Math.toRadians(20.0))))
        assertEquals(expected, averager.getMedianAngle(), 1e-9)
    }
}
