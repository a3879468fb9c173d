package com.quatevik.krakendoa

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/** Helpers shared by the Robolectric tests: singletons that outlive one test, and waiting on real threads. */
object TestSupport {
    /** KrakenApplication initialises WorkManager and plants a tree once per application: undo it after each test. */
    fun resetAppSingletons() {
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Timber.uprootAll()
    }

    /** Runs the main looper until [condition] holds; background dispatchers run on real threads meanwhile. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not met in $timeoutMillis ms", condition())
    }

    /** One receiver record in the layout DOARepository parses: 17 fields, then 360 DOA values peaked at [peak]. */
    fun doaRecord(time: Long, peak: Int, frequencyHz: Long, lat: Double, lng: Double, confidence: Double = 8.0): String {
        val head = listOf(time, peak, confidence, -40.0, frequencyHz, "UCA", 100, "STN1", lat, lng, 0, 0, "GPS", 0, 0, 0, 0)
        val doa = (0 until 360).map { i -> if (i == peak) 10.0 else 1.0 }
        return (head + doa).joinToString(", ")
    }
}
