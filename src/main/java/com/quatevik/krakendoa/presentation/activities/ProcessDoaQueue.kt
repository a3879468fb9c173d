package com.quatevik.krakendoa.presentation.activities

import android.hardware.GeomagneticField
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * This function takes each list of KrakenDoaResponse from the network queue,
 * logs the DOA when a log period has elapsed, updates the heat map and the
 * lines on the map. It also works out the position and bearing for the
 * selected heading source; i.e. Compass, GPS, Kraken or Manual.
 */
internal suspend fun MainActivity.processDoaQueue(
    networkQueueChannel: Channel<List<KrakenDoaResponse>>,
    activity: MainActivity,
    geoJsonSourceLines: Ref.ObjectRef<GeoJsonSource?>,
    fullDOA360: Ref.ObjectRef<GeoJsonSource?>
) {
    // -999f lies outside any real bearing, so it marks that no bearing has been kept yet and the
    // first frame seeds lastBearing.
    var lastBearing = -999f

    for (kList in networkQueueChannel) {
        var loc_ltd: Double
        var loc_lng: Double
        val loc_speed: Float
        var loc_bearing: Float
        val loc_altitude: Float

        // Without a location fix every value falls back to zero. A 0.0/0.0 position is later
        // treated as no position and the heading line is not drawn.
        loc_ltd = activity.mapViewModel.currentLocation.value?.ltd ?: 0.0
        loc_lng = activity.mapViewModel.currentLocation.value?.lng ?: 0.0
        loc_speed = activity.mapViewModel.currentLocation.value?.speed ?: 0f
        loc_altitude = activity.mapViewModel.currentLocation.value?.altitude ?: 0f
        loc_bearing = activity.mapViewModel.currentLocation.value?.bearing ?: 0f

        // Filter the bearing a little: the very first frame sets lastBearing.
        if (lastBearing == -999f) lastBearing = loc_bearing
        if (activity.isVehicleMoving(loc_speed)) {
            // We only accept any new bearing if we are moving
            lastBearing = loc_bearing
        } else {
            // Not moving... but are we in the third logging mode?
            if (activity.loggingMode == activity.loggingModes[2]) {
                // yes, so force the bearing to stay the one previously kept
                loc_bearing = lastBearing
            } else {
                // otherwise accept the current bearing
                lastBearing = loc_bearing
            }
        }


        val magFieldTime = System.currentTimeMillis()
        var correctedAngleForMagField: Float
        correctedAngleForMagField =
            ((activity.currentPuckBearing ?: 0f) + 360) % 360
        try {
            val gmf: GeomagneticField = GeomagneticField(
                loc_ltd.toFloat(),
                loc_lng.toFloat(),
                loc_altitude,
                magFieldTime
            )
            // If GeomagneticField throws, the catch below leaves correctedAngleForMagField as the
            // puck bearing with no declination added.
            correctedAngleForMagField += gmf.declination
        } catch (err: Exception) {
            Timber
                .tag("MainActivity")
                .e("Exception while retrieving GeomagneticField")
        }

        // A false result skips the whole block, including the timestamp bookkeeping. The next
        // accepted block then compares against older timestamps.
        val shouldHandle = withContext(Dispatchers.Main) {
            ShouldHandleDoaCheck(activity, loc_speed)()
        }

        if (shouldHandle) {
            var logEntry_list = ArrayList<LogEntry>()
            var kListCounter = 0

            for ((index, kDOA) in kList.withIndex()) {
                var thetaAngle = 0f
                var lineBearingFiltered = false
                val timingFiltered: Boolean

                // Step 0: Do we have a new DOA reading?
                if (activity.lastDOATimeStampArrayBlock[index] !=
                    kDOA.doaTimestamp
                ) {
                    // kListCounter is cumulative within the block. Once any earlier entry is new,
                    // later entries on the selected frequency also pass the tone check.
                    kListCounter++
                }
                // Keep a record of each of the timestamps
                activity.lastDOATimeStampArrayBlock[index] =
                    kDOA.doaTimestamp

                activity.krakenLat = kDOA.krakenLtd
                activity.krakenLng = kDOA.krakenLng

                // Step 1: find the peak reading of the QuateVik individual DOA values and use
                // that as the bearing, reversed because the Kraken counts counterclockwise
                val doaMaxIndex: Int = kDOA.doaArray.indices.maxByOrNull { kDOA.doaArray[it] }!!
                // An empty doaArray makes maxByOrNull return null, and the !! throws. A peak at
                // index 90 gives 270, and index 0 gives 360 rather than 0.
                var maxBearing = 360f - doaMaxIndex

                // Set up the position and bearings according to the selected heading source
                when (activity.headingSensor) {
                    HeadingSensor.COMPASS -> {
                        thetaAngle = correctedAngleForMagField
                    }

                    HeadingSensor.GPS -> {
                        thetaAngle = loc_bearing
                    }

                    HeadingSensor.KRAKEN -> {
                        // krakenLat was just copied from kDOA, so this throws only when the
                        // reading carries no Kraken latitude.
                        loc_ltd = activity.krakenLat!!
                        loc_lng = activity.krakenLng!!
                        // In KRAKEN and MANUAL modes these overwrites last for the rest of the
                        // block, and they also feed the log entry below. They are reset from the
                        // location at the next block.
                        correctedAngleForMagField = kDOA.krakenBearing
                        loc_bearing = kDOA.krakenBearing
                        thetaAngle = kDOA.krakenBearing
                    }

                    HeadingSensor.MANUAL -> {
                        loc_ltd = activity.manualLat.toDouble()
                        loc_lng = activity.manualLng.toDouble()
                        correctedAngleForMagField = activity.manualBearing
                        loc_bearing = activity.manualBearing
                        thetaAngle = activity.manualBearing
                    }
                }

                // Step 2: without a frequency yet, take the one we're presently seeing
                if (activity.freq_filter == -1L) {
                    activity.freq_filter = kDOA.frequency
                }

                // Is this reading on the selected frequency?
                if (kDOA.frequency == activity.freq_filter) {
                    lineBearingFiltered = true
                }

                // Add the freq even if its not the same so it shows up in the freq list
                if (!activity.freqsFound.contains(kDOA.frequency)) {
                    activity.freqsFound.add(kDOA.frequency)
                }

                // Step 3: average thetaAngle + maxBearing
                val bearing = activity.mapViewModel.getAveragedBearing(
                    thetaAngle + maxBearing,
                    kDOA.confidence,
                    lineBearingFiltered
                )

                // Has more than the log period elapsed since the last logged reading?
                activity.timeElapsed =
                    kDOA.doaTimestamp - activity.lastDOATimeStampArray[index]
                // The comparison is strict: with a log period of 1000, a reading exactly 1000
                // after the last logged one is skipped and 1001 is logged. Both values use the
                // units of doaTimestamp.
                timingFiltered =
                    activity.timeElapsed > activity.logPeriod

                if (timingFiltered) {
                    activity.lastDOATimeStampArray[index] = kDOA.doaTimestamp

                    // Log unless the show-estimate item exists and is unchecked
                    val showLog = activity.showEstimateItem?.isChecked != false
                    if (showLog) {
                        val dataLogEntry = LogEntry(
                            kDOA.doaTimestamp,
                            loc_ltd,
                            loc_lng,
                            loc_bearing,
                            correctedAngleForMagField,
                            maxBearing,
                            kDOA.confidence.toFloat(),
                            kDOA.power,
                            kDOA.frequency,
                            kDOA.antType,
                            kDOA.latency,
                            activity.headingSensor.toString(),
                            kDOA.stnId,
                            kDOA.doaArray
                        )
                        activity.logEntries.add(dataLogEntry)
                        logEntry_list.add(dataLogEntry)
                    }
                }

                // Play a tone for new data on the selected frequency
                if (kListCounter != 0) {
                    if (lineBearingFiltered) {
                        if (activity.enableTone == "Tone On") {
                            withContext(Dispatchers.Main) {
                                DoaBeeperFeature(activity, kDOA)()
                            }
                        }
                    }
                }

                // Mapbox points take longitude first, then latitude
                val currentLoc =
                    Point.fromLngLat(loc_lng, loc_ltd)

                // The point stays at 0,0 off the selected frequency. The upload below runs only on
                // the selected frequency, so it always receives the averaged line end.
                var kraken_location = Point.fromLngLat(0.0, 0.0)
                val lineStringList: ArrayList<Feature> = ArrayList()
                if ((kDOA.frequency == activity.freq_filter)) {
                    activity.heatMap.checkAndUpdateGridCenter(currentLoc, false)

                    activity.addVehicleHeadingLine(
                        currentLoc,
                        thetaAngle,
                        lineStringList
                    )
                    activity.addLineToGridCenter(
                        currentLoc,
                        bearing,
                        lineStringList
                    )
                    kraken_location = activity.addAveragedLine(
                        currentLoc,
                        bearing,
                        lineStringList
                    )
                }

                withContext(Dispatchers.Main) {
                    FullDoaPlotUpdate(
                        kDOA,
                        activity,
                        geoJsonSourceLines,
                        lineStringList,
                        currentLoc,
                        thetaAngle,
                        fullDOA360,
                        kListCounter,
                        lineBearingFiltered
                    )()
                }

                // kraken_location is the end of the averaged line drawn from the user position
                if (kDOA.frequency == activity.freq_filter) {
                    activity.rdfMapperUpload(
                        kDOA.doaTimestamp,
                        currentLoc,
                        kraken_location
                    )

                    // Skip drawing when the position is still at zero
                    if (!((loc_lng == 0.0) && (loc_ltd == 0.0))) {
                        withContext(Dispatchers.Main) {
                            CameraUpdate(
                                activity,
                                thetaAngle,
                                loc_lng,
                                loc_ltd
                            )()
                        }
                    }
                }

            }

            // save log after every block
            withContext(Dispatchers.IO) {
                // Only this block's entries are passed, and the list is empty when nothing passed
                // the timing or show-estimate checks.
                LogFileWriter(activity, logEntry_list)()
            }
        }
    }
}
