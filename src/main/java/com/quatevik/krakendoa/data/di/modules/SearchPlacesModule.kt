/*
 * Provides one Mapbox SearchEngine per component, built from a SearchEngineSettings that is also
 * provided once. The settings provider takes a Context but does not use it.
 */
package com.quatevik.krakendoa.data.di.modules

import android.content.Context

import com.mapbox.search.SearchEngine
import com.mapbox.search.SearchEngineSettings

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class SearchPlacesModule {
    @Provides
    @Singleton
    fun provideSearchEngine(
        searchEngineSettings: SearchEngineSettings
    ): SearchEngine = SearchEngine.createSearchEngine(searchEngineSettings)

    @Provides
    @Singleton
    fun provideSearchEngineSettings(context: Context): SearchEngineSettings =
        SearchEngineSettings()
}
