/*
 * Turns a free-text search query into a stream of place UI models. A non-empty query is first
 * checked against a latitude,longitude pattern. Matching queries go to a reverse lookup by point.
 * Other queries go to a debounced suggestion search, whose selectable suggestions are then
 * resolved into results that have coordinates. Repository calls run on the IO dispatcher and
 * filtering or mapping on the default dispatcher, via flowOn, and a failed repository result is
 * treated as an empty list rather than an error.
 */
package com.quatevik.krakendoa.domain

import com.quatevik.krakendoa.data.repositories.SearchPlacesRepository
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel
import com.quatevik.krakendoa.presentation.uiModels.toSearchPlaceUiModelList
import com.mapbox.geojson.Point
import com.mapbox.search.result.SearchResult
import com.mapbox.search.result.SearchSuggestion
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class SearchPlacesUseCase @Inject constructor(
    private val searchPlacesRepository: SearchPlacesRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) {
    private fun validateCoordinates(possibleCoordinates: String): Flow<Boolean> {
        return flow {
            // All whitespace is stripped first, so "45.5 , -73.6" is tested as "45.5,-73.6".
            val sanitizedStr = possibleCoordinates.replace("\\s".toRegex(), "")
            // The pattern is anchored at both ends, so containsMatchIn succeeds only when the
            // whole sanitized string is one coordinate pair.
            emit(Regex(COORDINATES_LAT_LNG_REGEX).containsMatchIn(sanitizedStr))
        }.flowOn(ioDispatcher)
    }

    /**
     * An empty query gives a flow that completes without emitting. A whitespace-only query is not
     * empty, so it fails the pattern and goes to the description search.
     */
    operator fun invoke(query: String): Flow<List<SearchPlaceUiModel>> {
        return when (query.isEmpty()) {
            true -> emptyFlow()
            else -> validateCoordinates(query).flatMapConcat { isQueryACoordinate ->
                when (isQueryACoordinate) {
                    // validateCoordinates emits exactly once, so only one of the two searches is
                    // started per call.
                    true -> searchPlacesByCoordinates(query)
                    else -> searchPlacesByDescription(query)
                }
            }
        }
    }

    private fun searchPlacesByDescription(query: String): Flow<List<SearchPlaceUiModel>> {
        // Of repository values arriving less than 500 ms apart, only the latest is passed on.
        return searchPlacesRepository.searchPlacesByDescription(query)
            .debounce(500L)
            .flowOn(ioDispatcher)
            .map {
                // Non-selectable suggestions are dropped before any resolving is attempted.
                it.getOrElse { emptyList() }.filter { searchSuggestion -> searchSuggestion.isSelectable }
            }
            .flowOn(defaultDispatcher)
            .flatMapConcat(::selectPlaces)
            .map {
                it.toSearchPlaceUiModelList()
            }
    }

    private fun searchPlacesByCoordinates(queryCoordinates: String): Flow<List<SearchPlaceUiModel>> {
        // If the query does not parse to exactly two numbers, the parse flow throws
        // IllegalArgumentException and this flow ends with that error.
        return parseQueryCoordinateFlow(queryCoordinates)
            .flatMapConcat {
                searchPlacesRepository.searchPlacesByCoordinates(it)
                    .flowOn(ioDispatcher)
            }.map {
                it.getOrElse { emptyList() }
            }.map {
                it.toSearchPlaceUiModelList()
                    .toMutableList()
                    .apply {
                        // The typed coordinates are inserted first, with an empty second field and
                        // the parsed point, ahead of the reverse-lookup results. For example,
                        // "45.5,-73.6" adds an entry at longitude -73.6, latitude 45.5.
                        add(
                            0,
                            SearchPlaceUiModel(
                                queryCoordinates,
                                "",
                                parseCoordinate(queryCoordinates)
                            )
                        )
                    }
            }.flowOn(defaultDispatcher)
    }

    private fun parseQueryCoordinateFlow(query: String): Flow<Point> {
        return flow {
            val queryCoordinate =
                parseCoordinate(query) ?: throw IllegalArgumentException(
                    "Invalid coordinates string: $query"
                )
            emit(queryCoordinate)
        }.flowOn(defaultDispatcher)
    }

    /**
     * Reads the query as latitude,longitude and returns null unless exactly two in-range numbers
     * remain. For example, "10,abc,20" keeps 10 and 20, while "10,20,30" returns null.
     */
    private fun parseCoordinate(query: String): Point? {
        val coordinates = query.split(",")
            .mapNotNull {
                it.trim().toDoubleOrNull()
            }.filter {
                // Both values are checked only against ±180; the ±90 latitude limit comes from the
                // regex alone.
                it in -180.0..180.0
            }
        if (coordinates.size == 2) {
            // Point.fromLngLat takes longitude first, so the second number typed is passed first.
            return Point.fromLngLat(coordinates[1], coordinates[0])
        }
        return null
    }

    private fun selectPlaces(suggestions: List<SearchSuggestion>): Flow<List<SearchResult>> {
        val batchResolvable = suggestions.filter { it.isBatchResolveSupported == true }
        return when {
            // When no suggestion supports batch resolve, an empty list is emitted ("nothing found").
            batchResolvable.isNotEmpty() -> {
                searchPlacesRepository.selectPlaces(batchResolvable)
                    .flowOn(ioDispatcher)
                    .map {
                        // Results without a coordinate are dropped, so every returned result can
                        // be placed on a map.
                        it.getOrElse { emptyList() }.filter { searchResult -> searchResult.coordinate != null }
                    }
                    .flowOn(defaultDispatcher)
            }

            else -> flowOf(emptyList())
        }
    }

    /**
     * The latitude part accepts 0 to 89 with optional decimals, or 90 with only zero decimals. The
     * longitude part accepts 0 to 179 with optional decimals, or 180 with only zero decimals. Each
     * part may carry a sign.
     */
    companion object {
        // Regex pattern for coordinates written as "latitude, longitude"
        private const val COORDINATES_LAT_LNG_REGEX =
            """^[-+]?([1-8]?\d(\.\d+)?|90(\.0+)?),\s*[-+]?(180(\.0+)?|((1[0-7]\d)|([1-9]?\d))(\.\d+)?)$"""
    }
}
