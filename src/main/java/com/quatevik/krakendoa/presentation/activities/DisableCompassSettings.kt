/*
 * Used as a compass settings update, it hides the map compass and sets no other compass option.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.plugin.compass.generated.CompassSettings

object DisableCompassSettings : Function1<CompassSettings.Builder, Unit> {
    override fun invoke(updateSettings: CompassSettings.Builder) {
        updateSettings.setEnabled(false)
    }
}
