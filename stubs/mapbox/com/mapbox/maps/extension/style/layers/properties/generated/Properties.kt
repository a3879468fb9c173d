// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): layer property values.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class Visibility { VISIBLE, NONE }

enum class LineCap { BUTT, ROUND, SQUARE }

enum class IconAnchor { CENTER, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

enum class TextAnchor { CENTER, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

enum class IconRotationAlignment { MAP, VIEWPORT, AUTO }

enum class TextRotationAlignment { MAP, VIEWPORT, AUTO }
