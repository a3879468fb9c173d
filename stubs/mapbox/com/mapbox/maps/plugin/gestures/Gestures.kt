// Stand-in for the Mapbox Maps SDK gestures plugin (not served by any registry here): keeps the map's click, long-click and move listeners, which a test fires.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import java.util.concurrent.CopyOnWriteArrayList

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

/**
 * The Mapbox gestures plugin calls these listeners on the map's touch gestures, but this stub only
 * stores them and never calls them, so a test must read the lists below and invoke each listener
 * itself.
 */
class GesturesPlugin internal constructor() {
    private val clickListeners = CopyOnWriteArrayList<OnMapClickListener>()
    private val longClickListeners = CopyOnWriteArrayList<OnMapLongClickListener>()
    private val moveListeners = CopyOnWriteArrayList<OnMoveListener>()

    /** The listeners added, in order. */
    val onMapClickListeners: List<OnMapClickListener> get() = clickListeners
    val onMapLongClickListeners: List<OnMapLongClickListener> get() = longClickListeners
    val onMoveListeners: List<OnMoveListener> get() = moveListeners

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners.remove(listener) }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.add(listener) }
    fun removeOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners.remove(listener) }
    fun addOnMoveListener(listener: OnMoveListener) { moveListeners.add(listener) }
    fun removeOnMoveListener(listener: OnMoveListener) { moveListeners.remove(listener) }
}

val MapView.gestures: GesturesPlugin get() = plugin("gestures") { GesturesPlugin() }

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) = mapView.gestures.addOnMapClickListener(listener)

fun MapboxMap.removeOnMapClickListener(listener: OnMapClickListener) = mapView.gestures.removeOnMapClickListener(listener)

fun MapboxMap.addOnMapLongClickListener(listener: OnMapLongClickListener) = mapView.gestures.addOnMapLongClickListener(listener)

fun MapboxMap.removeOnMapLongClickListener(listener: OnMapLongClickListener) = mapView.gestures.removeOnMapLongClickListener(listener)

fun MapboxMap.addOnMoveListener(listener: OnMoveListener) = mapView.gestures.addOnMoveListener(listener)

fun MapboxMap.removeOnMoveListener(listener: OnMoveListener) = mapView.gestures.removeOnMoveListener(listener)
