/*
 * Map appearance choices, including Auto, satellite and outdoor styles.
 */
package com.quatevik.krakendoa.data.models

enum class MapStyle {
    Auto, Satellite, Outdoors, Day, Night
}
