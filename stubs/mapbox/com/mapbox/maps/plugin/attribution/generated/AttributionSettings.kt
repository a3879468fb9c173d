// Stand-in for the Mapbox Maps SDK attribution plugin (not served by any registry here): its settings.
package com.mapbox.maps.plugin.attribution.generated

import com.mapbox.maps.plugin.OrnamentSettings

class AttributionSettings private constructor() {
    class Builder : OrnamentSettings()
}
