/*
 * Resets the DOA button to its black arrow look, records that colour state in the view model, and
 * hides the live and full-360 line layers.
 */
package com.quatevik.krakendoa.presentation.activities

import android.content.res.ColorStateList
import android.graphics.Color
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.updateDoaButtonWithMain() {
    // View and map style changes must run on the main thread, so the whole body switches there.
    withContext(Dispatchers.Main) {

        fabUpdate!!.setImageDrawable(resources.getDrawable(R.drawable.ic_doa_arrow_24dp))
        fabUpdate?.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#000000")))
        // Keeps the view model's colour state matching the tint that was just applied.
        mapViewModel.setDoaButtonColorState(DoaButtonColorState.BLACK)
        mapboxMap.getStyle { style ->
            style.getLayerAs<LineLayer>(LIVE_LINE_LAYER)?.visibility(Visibility.NONE)
            style.getLayerAs<LineLayer>(FULL360_LAYER_ID)?.visibility(Visibility.NONE)
        }
    }
}
