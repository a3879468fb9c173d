// Stand-in for the Mapbox Maps SDK location component plugin (not served by any registry here): its settings.
package com.mapbox.maps.plugin.locationcomponent.generated

import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing

class LocationComponentSettings private constructor() {
    class Builder {
        var enabled = false
            @JvmSynthetic set
        var pulsingEnabled = false
        var pulsingColor = 0
        var showAccuracyRing = false
            @JvmSynthetic set
        /**
         * The colours default to 0, fully transparent, here, whereas the SDK starts with visible
         * colours.
         */
        var accuracyRingColor = 0
        var accuracyRingBorderColor = 0
        var puckBearingEnabled = false
            @JvmSynthetic set
        var puckBearing = PuckBearing.HEADING
        var locationPuck: LocationPuck = LocationPuck2D()

        fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
        fun setShowAccuracyRing(showAccuracyRing: Boolean) = apply { this.showAccuracyRing = showAccuracyRing }
        fun setPuckBearingEnabled(puckBearingEnabled: Boolean) = apply { this.puckBearingEnabled = puckBearingEnabled }
    }
}
