/*
 * Turns three callback-based Mapbox search calls into cold Flows: reverse geocoding a point,
 * resolving chosen suggestions into results, and getting suggestions for a text query. Each flow
 * starts its request only when collected, emits at most one Result (the engine's list, or a
 * failure wrapping the exception), and then completes. When collection stops, or the flow closes
 * itself after a callback, the pending request task is cancelled.
 */
package com.quatevik.krakendoa.data.repositories

import com.mapbox.geojson.Point
import com.mapbox.search.ReverseGeoOptions
import com.mapbox.search.ResponseInfo
import com.mapbox.search.SearchCallback
import com.mapbox.search.SearchEngine
import com.mapbox.search.SearchMultipleSelectionCallback
import com.mapbox.search.SearchOptions
import com.mapbox.search.SearchSuggestionsCallback
import com.mapbox.search.common.AsyncOperationTask
import com.mapbox.search.result.SearchResult
import com.mapbox.search.result.SearchSuggestion
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Mapbox search implementation.
 */
class SearchPlacesRepository @Inject constructor(
    private val mapboxSearchDispatcher: ExecutorCoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val searchEngine: SearchEngine
) {

    /**
     * Reverse geocodes centerPoint, with callbacks running on the dispatcher's executor, and emits
     * the engine's results list once.
     */
    fun searchPlacesByCoordinates(centerPoint: Point): Flow<Result<List<SearchResult>>> {
        return callbackFlow {
            val searchRequestTask = searchEngine.search(
                options = ReverseGeoOptions(
                    center = centerPoint,
                ),
                executor = mapboxSearchDispatcher.executor,
                callback = object : SearchCallback {
                    override fun onResults(
                        results: List<SearchResult>,
                        responseInfo: ResponseInfo
                    ) {
                        // trySend does not suspend, which the plain callback requires, and close()
                        // then completes the flow, so a collector finishes after this single
                        // value.
                        trySend(Result.success(results))
                        close()
                    }

                    override fun onError(e: Exception) {
                        trySend(Result.failure(e))
                        close()
                    }
                }
            )

            // Keeps the producer alive until close() or cancellation; callbackFlow throws if its
            // block returns without this.
            awaitClose {
                // This block is invoked when the flow is either closed or cancelled, so we catch
                // this signal to cancel the search request as well.
                searchRequestTask.cancel()
            }
        }
    }

    /**
     * Only suggestions whose isBatchResolveSupported is true reach the engine and the rest are
     * dropped without notice, so the results may be fewer than the input, and an empty filtered
     * list is still sent.
     */
    fun selectPlaces(suggestions: List<SearchSuggestion>): Flow<Result<List<SearchResult>>> {
        return callbackFlow {
            val searchRequestTask = searchEngine.select(
                suggestions.filter { it.isBatchResolveSupported },
                object : SearchMultipleSelectionCallback {
                    override fun onError(e: Exception) {
                        trySend(Result.failure(e))
                        close()
                    }

                    override fun onResult(
                        suggestions: List<SearchSuggestion>,
                        results: List<SearchResult>,
                        responseInfo: ResponseInfo
                    ) {
                        trySend(Result.success(results))
                        close()
                    }
                }
            )

            awaitClose {
                // This block is invoked when the flow is either closed or cancelled, so we catch
                // this signal to cancel the search request as well.
                searchRequestTask.cancel()
            }
        }
    }

    /**
     * Asks for at most SUGGESTIONS_LIMIT suggestions, which callers can later resolve to full
     * results through selectPlaces.
     */
    fun searchPlacesByDescription(query: String): Flow<Result<List<SearchSuggestion>>> {
        return callbackFlow {
            val searchRequestTask: AsyncOperationTask = searchEngine.search(
                query,
                SearchOptions(limit = SUGGESTIONS_LIMIT),
                mapboxSearchDispatcher.executor,
                object : SearchSuggestionsCallback {
                    override fun onSuggestions(
                        suggestions: List<SearchSuggestion>,
                        responseInfo: ResponseInfo
                    ) {
                        trySend(Result.success(suggestions))
                        close()
                    }

                    // Errors arrive as a failed Result value rather than an exception thrown in
                    // the flow, so collectors check isFailure instead of catching.
                    override fun onError(e: Exception) {
                        trySend(Result.failure(e))
                        close()
                    }
                }
            )

            awaitClose {
                // This block is invoked when the flow is either closed or cancelled, so we catch
                // this signal to cancel the search request as well.
                searchRequestTask.cancel()
            }
        }
    }

    companion object {
        /**
         * Upper bound on the suggestions requested for each text query.
         */
        private const val SUGGESTIONS_LIMIT = 10
    }
}
