// Stand-in for the Mapbox Maps SDK compass plugin (not served by any registry here): its settings.
package com.mapbox.maps.plugin.compass.generated

import com.mapbox.maps.plugin.OrnamentSettings

class CompassSettings private constructor() {
    class Builder : OrnamentSettings()
}
