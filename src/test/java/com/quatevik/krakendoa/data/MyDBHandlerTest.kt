/*
 * Checks MyDBHandler's tower round trip on a plain Application: two towers are added, read back in
 * insertion order, and deleted by latitude and longitude passed as strings.
 */
package com.quatevik.krakendoa.data

import androidx.test.core.app.ApplicationProvider
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.RadioTower
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MyDBHandlerTest {
    @Test
    fun towersAreSavedReadAndDeletedByPosition() {
        val db = MyDBHandler(ApplicationProvider.getApplicationContext(), null, null, 1)
        db.addTower(RadioTower().apply { name = "Hill"; frequency = "446.0"; note = "n"; latitude = 51.5; longitude = -0.12 })
        db.addTower(RadioTower().apply { name = "Port"; frequency = "433.5"; note = ""; latitude = 48.85; longitude = 2.3 })
        val towers = db.getTowers()
        assertEquals(listOf("Hill", "Port"), towers.map { it.name })
        assertEquals(51.5, towers[0].latitude, 0.0)
        // 51.5 with 2.3 pairs Hill's latitude with Port's longitude, matching neither tower, so
        // nothing is deleted.
        assertEquals(0, db.deleteTower("51.5", "2.3"))
        // 51.50 and -0.120 still match Hill, so the coordinates are compared as numbers rather
        // than as text.
        assertEquals(1, db.deleteTower("51.50", "-0.120"))
        assertEquals(listOf("Port"), db.getTowers().map { it.name })
    }
}
