package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * Refreshes the live-line and full-DOA source references from the current style and
 * forwards the received DoA list to the channel.
 */
internal class DoaListSender(
    private val geoJsonSourceLines: Ref.ObjectRef<GeoJsonSource?>,
    private val activity: MainActivity,
    private val fullDOA360: Ref.ObjectRef<GeoJsonSource?>,
    private val channel: Channel<List<KrakenDoaResponse>>
) : (List<KrakenDoaResponse>) -> Unit {
    override fun invoke(it: List<KrakenDoaResponse>) {
        // The source references are looked up again on every list because the style can be
        // reloaded. The plotting steps share these refs and need the current sources, not stale
        // ones.
        geoJsonSourceLines.element = activity.mapboxMap.styleDeprecated?.getSourceAs("live-line-source")
        fullDOA360.element = activity.mapboxMap.styleDeprecated?.getSourceAs(activity.FULL360_SOURCE_ID)
        // trySend never suspends. If the channel is full or closed, the list is dropped and the
        // result is ignored.
        channel.trySend(it)
    }
}
