// Stand-in for the Mapbox Maps SDK plugins (not served by any registry here): location pucks and the ornament settings shared by compass, logo, attribution and scale bar.
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

sealed class LocationPuck

data class LocationPuck2D(
    val topImage: ImageHolder? = null,
    val bearingImage: ImageHolder? = null,
    val shadowImage: ImageHolder? = null,
    val scaleExpression: String? = null
) : LocationPuck()

enum class PuckBearing { HEADING, COURSE }

/** Settings of an ornament; nothing is drawn, the values are only kept. */
open class OrnamentSettings {
    var enabled = true
        @JvmSynthetic set
    var position = 0
        @JvmSynthetic set
    var marginLeft = 0f
        @JvmSynthetic set
    var marginTop = 0f
        @JvmSynthetic set
    var marginRight = 0f
        @JvmSynthetic set
    var marginBottom = 0f
        @JvmSynthetic set

    fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
    fun setPosition(position: Int) = apply { this.position = position }
    fun setMarginLeft(marginLeft: Float) = apply { this.marginLeft = marginLeft }
    fun setMarginTop(marginTop: Float) = apply { this.marginTop = marginTop }
    fun setMarginRight(marginRight: Float) = apply { this.marginRight = marginRight }
    fun setMarginBottom(marginBottom: Float) = apply { this.marginBottom = marginBottom }
}

class OrnamentPlugin<S : OrnamentSettings> internal constructor(val settings: S) {
    fun updateSettings(block: S.() -> Unit) = settings.block()
}
