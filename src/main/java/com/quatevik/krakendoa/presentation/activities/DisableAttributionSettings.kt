/*
 * Passed to an attribution settings update, it switches the map's attribution off and changes
 * nothing else in the builder.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.plugin.attribution.generated.AttributionSettings

object DisableAttributionSettings : Function1<AttributionSettings.Builder, Unit> {
    override fun invoke(updateSettings: AttributionSettings.Builder) {
        updateSettings.setEnabled(false)
    }
}
