/*
 * Singleton implementing () -> MutableLiveData<Unit>, giving a fresh holder for a heatmap-refresh
 * signal that carries no data.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 * Seeded with Unit, so a newly attached observer refreshes once.
 */
internal object OnRefreshHeatmapFactory : () -> MutableLiveData<Unit> {
    override operator fun invoke() = MutableLiveData(Unit)
}
