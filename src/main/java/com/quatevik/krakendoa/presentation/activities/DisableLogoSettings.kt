/*
 * Used as a logo settings update, it only switches the map logo off.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.plugin.logo.generated.LogoSettings

object DisableLogoSettings : Function1<LogoSettings.Builder, Unit> {
    override fun invoke(updateSettings: LogoSettings.Builder) {
        updateSettings.setEnabled(false)
    }
}
