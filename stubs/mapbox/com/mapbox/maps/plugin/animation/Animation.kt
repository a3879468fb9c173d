// Stand-in for the Mapbox Maps SDK camera animation plugin (not served by any registry here): flyTo/easeTo set the camera at once and end any listener given.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.ValueAnimator
import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null

        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }

    companion object {
        @JvmStatic fun mapAnimationOptions(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}

class CameraAnimationsPlugin internal constructor(private val mapboxMap: MapboxMap) {
    /**
     * Works the same as easeTo here, while the SDK's flyTo zooms out and back in along its path.
     */
    fun flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null) =
        easeTo(cameraOptions, animationOptions, animatorListener)

    fun easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null): Cancelable {
        if (animatorListener == null) {
            // The camera moves at once and animationOptions is ignored, while the SDK animates
            // over the given duration.
            mapboxMap.setCamera(cameraOptions)
        } else {
            val animator = ValueAnimator()
            animatorListener.onAnimationStart(animator)
            mapboxMap.setCamera(cameraOptions)
            animatorListener.onAnimationEnd(animator)
        }
        // Cancelling does nothing here.
        return Cancelable {}
    }
}

val MapView.camera: CameraAnimationsPlugin get() = plugin("camera") { CameraAnimationsPlugin(mapboxMap) }

fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null) =
    mapView.camera.flyTo(cameraOptions, animationOptions, animatorListener)

fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null, animatorListener: Animator.AnimatorListener? = null) =
    mapView.camera.easeTo(cameraOptions, animationOptions, animatorListener)
