/*
 * Supplies SharedPreferences to Dagger from an injected Context, marked @Singleton so the
 * component that owns it hands out one instance.
 */
package com.quatevik.krakendoa.data.di.modules

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class AppModule {
    /**
     * The app's default shared preferences, the same file the settings screen writes.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
