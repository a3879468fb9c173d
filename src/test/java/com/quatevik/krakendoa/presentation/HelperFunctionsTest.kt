/*
 * Checks the intersection helper on points given as longitude and latitude, reading its result as
 * a triple whose first part is the meeting point and whose third part says whether one was found.
 */
package com.quatevik.krakendoa.presentation

import com.mapbox.geojson.Point
import com.quatevik.krakendoa.presentation.activities.intersection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HelperFunctionsTest {
    /**
     * Longitude is x and latitude is y, so each expected point reads as plane (x, y).
     */
    private fun p(lng: Double, lat: Double) = Point.fromLngLat(lng, lat)

    @Test
    fun crossingBearingLinesMeetAtOnePoint() {
        val (point, _, found) = intersection(p(0.0, 0.0), p(2.0, 2.0), p(0.0, 2.0), p(2.0, 0.0))
        assertTrue(found)
        assertEquals(1.0, point.longitude(), 1e-9)
        assertEquals(1.0, point.latitude(), 1e-9)
        // Lines of unequal slope: y = 2x and y = 3 - x meet at (1, 2).
        val (other, _, _) = intersection(p(0.0, 0.0), p(2.0, 4.0), p(0.0, 3.0), p(3.0, 0.0))
        assertEquals(1.0, other.longitude(), 1e-9)
        assertEquals(2.0, other.latitude(), 1e-9)
    }

    @Test
    fun segmentsThatDoNotCrossOrRunParallelGiveNoPoint() {
        // The lines y = x and y = 2 - x meet at (1, 1), but the second segment spans x from 2 to
        // 3, so no point is found; the next pair lies on one line.
        assertFalse(intersection(p(0.0, 0.0), p(1.0, 1.0), p(2.0, 0.0), p(3.0, -1.0)).third)
        assertFalse(intersection(p(0.0, 0.0), p(2.0, 0.0), p(1.0, 0.0), p(3.0, 0.0)).third)
    }
}
