/*
 * Navigation map styles: the map style choices without Outdoors.
 */
package com.quatevik.krakendoa.data.models

enum class NavigationMapStyle {
    Auto, Satellite, Day, Night
}
