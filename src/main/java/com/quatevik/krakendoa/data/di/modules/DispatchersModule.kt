/*
 * Binds each dispatcher qualifier to a kotlinx coroutine dispatcher. The Mapbox search dispatcher
 * is not created separately but derived from the injected IO one.
 */
package com.quatevik.krakendoa.data.di.modules

import dagger.Module
import dagger.Provides

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher

@Module
object DispatchersModule {

    @Provides
    @DefaultDispatcher
    fun provideDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

    @Provides
    @IoDispatcher
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    @Provides
    @MainDispatcher
    fun provideMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    /**
     * The cast works only while the IO dispatcher is an ExecutorCoroutineDispatcher; otherwise
     * injection throws ClassCastException.
     */
    @Provides
    @MapboxSearchDispatcher
    fun provideMapboxSearchDispatcher(
        @IoDispatcher ioDispatcher: CoroutineDispatcher
    ): ExecutorCoroutineDispatcher = ioDispatcher as ExecutorCoroutineDispatcher
}
