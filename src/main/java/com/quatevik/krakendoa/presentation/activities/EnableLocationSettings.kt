package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings

/**
 * The bearing is shown on the puck; the accuracy ring stays hidden.
 */
internal val EnableLocationSettings: LocationComponentSettings.Builder.() -> Unit = {
    setEnabled(true)
    setPuckBearingEnabled(true)
    setShowAccuracyRing(false) // No accuracy ring around the user marker

}
