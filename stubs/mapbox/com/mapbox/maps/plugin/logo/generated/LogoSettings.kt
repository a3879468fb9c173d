// Stand-in for the Mapbox Maps SDK logo plugin (not served by any registry here): its settings.
package com.mapbox.maps.plugin.logo.generated

import com.mapbox.maps.plugin.OrnamentSettings

class LogoSettings private constructor() {
    class Builder : OrnamentSettings()
}
