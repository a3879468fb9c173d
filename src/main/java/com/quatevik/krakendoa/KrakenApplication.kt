/*
 * Application start-up wiring. It builds the dependency component and stores it in the companion
 * for global access, then sets up Mapbox, configures WorkManager with the component's worker
 * factory, and installs file logging. appComponent must be assigned before WorkManager is
 * configured, because that step reads its worker factory.
 */
package com.quatevik.krakendoa

import android.app.Application
import android.content.Context
import androidx.startup.AppInitializer
import androidx.work.Configuration
import androidx.work.WorkManager
import com.quatevik.krakendoa.data.di.components.AppComponent
import com.quatevik.krakendoa.data.log.FileLoggingTree
import com.mapbox.common.MapboxOptions
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.loader.MapboxMapsInitializer
import com.mapbox.maps.mapsOptions
import timber.log.Timber

class KrakenApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        appComponent = AppComponent.create(applicationContext)
        initMapbox()
        // WorkManager is initialized here by hand so that workers are created through the
        // component's factory.
        WorkManager.initialize(applicationContext, Configuration.Builder().setWorkerFactory(appComponent.workerFactory()).build())

        plantTrees(applicationContext)
    }

    private fun plantTrees(applicationContext: Context) {
        // Timber output is routed to the file tree only after this call, so earlier log calls do
        // not reach it.
        Timber.plant(FileLoggingTree(applicationContext))
    }

    private fun initMapbox(){
        AppInitializer.getInstance(this).initializeComponent(MapboxMapsInitializer::class.java)
        // The access token comes from string resources.
        getString(R.string.mapbox_access_token).also { MapboxOptions.accessToken = it }
        MapboxOptions.mapsOptions.tileStoreUsageMode = TileStoreUsageMode.READ_AND_UPDATE
    }

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var appComponent: AppComponent
    }
}
