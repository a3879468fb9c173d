// Stand-in for the Mapbox Search SDK's results: a place of the stand-in's list, and a suggestion
// that select() resolves to that place.
package com.mapbox.search.result

import com.mapbox.geojson.Point

class SearchResult(val name: String, val fullAddress: String?, val coordinate: Point)

class SearchSuggestion internal constructor(internal val result: SearchResult) {
    val isSelectable = true
    val isBatchResolveSupported = true
}
