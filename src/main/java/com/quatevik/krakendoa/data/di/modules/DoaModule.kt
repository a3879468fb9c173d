/*
 * Supplies an AngleAverager whose window size is read from a string preference, falling back to a
 * resource default.
 */
package com.quatevik.krakendoa.data.di.modules

import android.content.Context
import android.content.SharedPreferences

import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.config.Config.Companion.KEY_PREF_AVERAGE_SIZE
import com.quatevik.krakendoa.presentation.utils.AngleAverager

import dagger.Module
import dagger.Provides

@Module
class DoaModule {
    @Provides
    fun providesAngleAverager(sharedPreferences: SharedPreferences, context: Context): AngleAverager {
        // The size is stored as a string, so "5" gives AngleAverager(5). A non-integer value makes
        // toInt throw NumberFormatException. The provider is unscoped, so each injection reads the
        // current preference.
        val avgSize =
            sharedPreferences.getString(
                KEY_PREF_AVERAGE_SIZE,
                context.getString(R.string.default_average_size)
            )!!.toInt()
        return AngleAverager(avgSize)
    }

}
