/*
 * Lets the Robolectric tests open the map screen, run local HTTP servers, wait on conditions and
 * undo what they opened. serve and startMap record their servers and activity controllers.
 * resetAppSingletons, run from each test's @After, closes them, waits for the day/night work to go
 * idle, and clears WorkManager's static instances and Timber's trees. Every wait idles the main
 * looper in a loop with short sleeps, because background dispatchers finish their work on real
 * threads.
 */
package com.quatevik.krakendoa

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import timber.log.Timber

/** Helpers shared by the Robolectric tests: singletons that outlive one test, and waiting on real threads. */
object TestSupport {
    private val openedMaps = mutableListOf<ActivityController<MainActivity>>()
    private val servers = mutableListOf<HttpServer>()

    /** A local server on 127.0.0.1:[port] (0: any free port) answering each request body with [reply]; returns its port. */
    fun serve(port: Int, reply: (String) -> String): Int {
        // A backlog of 0 takes the system default; with no executor set, requests are handled one
        // at a time on the server's own thread.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val bytes = reply(ex.requestBody.readBytes().decodeToString()).toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
        return server.address.port
    }

    /**
     * Opens the map screen as the launcher does (location granted unless told otherwise) and waits
     * for the first run of the day/night worker that its view model starts: that run writes the
     * mode, which reloads the map style and its layers, and must not land in the middle of a test.
     */
    fun startMap(granted: Boolean = true): ActivityController<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The controller is recorded inside start, before the wait, so it is closed at teardown
        // even if the wait times out.
        return afterDayNightWorkerRun(app) { Robolectric.buildActivity(MainActivity::class.java).setup().also { openedMaps += it } }
    }

    /**
     * Runs [start], which makes a map view model start the day/night worker, and waits for that
     * worker's run: it writes the mode and schedules itself again under a new id (the work database
     * may still hold an earlier test's schedule).
     */
    fun <T> afterDayNightWorkerRun(context: Context, start: () -> T): T {
        val work = { dayNightWork(WorkManager.getInstance(context)) }
        // Ids already present are remembered, so a schedule left by an earlier test cannot satisfy
        // the wait.
        val earlier = work().map { it.id }.toSet()
        val started = start()
        // A new ENQUEUED entry with a positive initial delay is the worker's next schedule, which
        // is taken as the sign that its run has finished.
        waitFor { work().any { it.id !in earlier && it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis > 0 } }
        // Ten rounds of idling with 20 ms sleeps, roughly 200 ms, give main-thread observers of
        // the newly written mode time to run.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return started
    }

    private fun dayNightWork(workManager: WorkManager) = workManager.getWorkInfosForUniqueWork("DynamicMapStyleWorker").get()

    /**
     * Closes the map screens and servers a test opened (a screen left open keeps its coroutines busy
     * in the next test); KrakenApplication initialises WorkManager and plants a tree once per application: undo
     * it after each test.
     */
    fun resetAppSingletons() {
        openedMaps.forEach { it.close() }
        openedMaps.clear()
        servers.forEach { it.stop(0) }
        servers.clear()
        // A day/night worker still due or running would reschedule itself through the next test's
        // WorkManager (the worker asks for the current instance), replacing that test's own run.
        @Suppress("DEPRECATION") WorkManagerImpl.getInstance()?.let { current ->
            waitFor { dayNightWork(current).none { it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.initialDelayMillis == 0L) } }
        }
        // Both static WorkManagerImpl instances are set to null through reflection, so the next
        // test's application can initialise WorkManager afresh.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Timber.uprootAll()
    }

    /** Runs the main looper until [condition] holds; background dispatchers run on real threads meanwhile. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The deadline is wall-clock time; the default 10 000 ms allows at most about 500 rounds
        // of idling plus a 20 ms sleep.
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
        // Positions are fixed: time, peak and confidence come first, frequencyHz is the fifth
        // field, and lat and lng are the ninth and tenth.
        val head = listOf(time, peak, confidence, -40.0, frequencyHz, "UCA", 100, "STN1", lat, lng, 0, 0, "GPS", 0, 0, 0, 0)
        // For peak 45 the array holds 10.0 at index 45 and 1.0 at the other 359 indices.
        val doa = (0 until 360).map { i -> if (i == peak) 10.0 else 1.0 }
        return (head + doa).joinToString(", ")
    }
}
