// Stand-in for the Mapbox Search SDK (its search server can't be had): searches the place list in
// places.csv (name;address;latitude;longitude) by name and reverse-geocodes to the nearest places.
package com.mapbox.search

import com.mapbox.geojson.Point
import com.mapbox.search.common.AsyncOperationTask
import com.mapbox.search.result.SearchResult
import com.mapbox.search.result.SearchSuggestion
import java.util.concurrent.Executor
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SearchEngineSettings

data class SearchOptions(val limit: Int? = null)

data class ReverseGeoOptions(val center: Point, val limit: Int? = null)

class ResponseInfo

interface SearchCallback {
    fun onResults(results: List<SearchResult>, responseInfo: ResponseInfo)
    fun onError(e: Exception)
}

interface SearchSuggestionsCallback {
    fun onSuggestions(suggestions: List<SearchSuggestion>, responseInfo: ResponseInfo)
    fun onError(e: Exception)
}

interface SearchMultipleSelectionCallback {
    fun onResult(suggestions: List<SearchSuggestion>, results: List<SearchResult>, responseInfo: ResponseInfo)
    fun onError(e: Exception)
}

class SearchEngine private constructor() {
    private val places: List<SearchResult> by lazy {
        SearchEngine::class.java.getResourceAsStream("places.csv")!!.bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.map { it.split(';') }
                .map { (name, address, lat, lng) -> SearchResult(name, address, Point.fromLngLat(lng.toDouble(), lat.toDouble())) }
                .toList()
        }
    }

    fun search(query: String, options: SearchOptions, executor: Executor, callback: SearchSuggestionsCallback): AsyncOperationTask =
        start(executor, callback::onError, {
            places.filter { it.name.contains(query.trim(), ignoreCase = true) }.limit(options.limit).map(::SearchSuggestion)
        }) { callback.onSuggestions(it, ResponseInfo()) }

    fun search(options: ReverseGeoOptions, executor: Executor, callback: SearchCallback): AsyncOperationTask =
        start(executor, callback::onError, {
            // Every place in the list comes back, nearest first, unless a limit is set, whereas
            // the SDK's reverse geocoding looks up addresses at the point itself.
            places.sortedBy { distance(it.coordinate, options.center) }.limit(options.limit)
        }) { callback.onResults(it, ResponseInfo()) }

    /** No executor given: the callback runs directly on the calling thread. */
    fun select(suggestions: List<SearchSuggestion>, callback: SearchMultipleSelectionCallback): AsyncOperationTask =
        start(Executor { it.run() }, callback::onError, { suggestions.map { it.result } }) {
            callback.onResult(suggestions, it, ResponseInfo())
        }

    private fun <T> start(executor: Executor, onError: (Exception) -> Unit, work: () -> T, deliver: (T) -> Unit): AsyncOperationTask {
        val task = Task()
        executor.execute {
            if (task.cancelled) return@execute
            val result = try { work() } catch (e: Exception) { onError(e); return@execute }
            if (!task.cancelled) deliver(result)
        }
        return task
    }

    private class Task : AsyncOperationTask {
        @Volatile var cancelled = false
        override fun cancel() { cancelled = true }
    }

    private fun <T> List<T>.limit(limit: Int?) = if (limit == null) this else take(limit)

    /** Central angle between two points (radians): enough to order places by distance. */
    private fun distance(a: Point, b: Point): Double {
        val h = sin(Math.toRadians(b.latitude() - a.latitude()) / 2).pow(2) +
            cos(Math.toRadians(a.latitude())) * cos(Math.toRadians(b.latitude())) *
            sin(Math.toRadians(b.longitude() - a.longitude()) / 2).pow(2)
        return 2 * asin(sqrt(h.coerceAtMost(1.0)))
    }

    companion object {
        fun createSearchEngine(settings: SearchEngineSettings): SearchEngine = SearchEngine()
    }
}
