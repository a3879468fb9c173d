/*
 * Decides whether it is day or night, stores that mode in shared preferences and schedules itself
 * to run again at the next switch. A run from 07:00 to 20:59 writes Day and waits until 21:00; any
 * other hour writes Night and waits until the next 07:00. Each run enqueues the same worker again
 * under one tag, so after the first start call the cycle keeps itself going.
 */
package com.quatevik.krakendoa.data.workers

import android.content.Context
import android.content.SharedPreferences

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.quatevik.krakendoa.data.models.DayNightMode
import com.quatevik.krakendoa.data.utils.TimeUtils
import com.quatevik.krakendoa.data.workers.base.ChildWorkerFactory
import com.quatevik.krakendoa.data.workers.base.WorkerStarter

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import java.util.Calendar

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class DayNightWorker @AssistedInject constructor(
    @Assisted context:  Context,
    @Assisted params: WorkerParameters,
    private val prefs: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher
) : CoroutineWorker (context, params){

    override suspend fun doWork(): Result =
        withContext(ioDispatcher) {
            val calendar = Calendar.getInstance()
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)

            val delayMillis : Long

            // For example, at 22:00 the range test fails, so Night is written and the delay runs
            // to 07:00 tomorrow, 9 hours; at 03:00 it runs to 07:00 today, 4 hours.
            if(currentHour < nightTimeThreshold && currentHour >= dayTimeThreshold){
                prefs.edit().putString("pref_day_night_mode",  DayNightMode.Day.toString()).apply()
                delayMillis = TimeUtils.calculateMillisToNextNightTime(nightTimeThreshold)

            } else {
                 prefs.edit().putString("pref_day_night_mode", DayNightMode.Night.toString()).apply()
                 delayMillis = TimeUtils.calculateMillisToNextDayTime(dayTimeThreshold)
            }

          // The next run is enqueued before success is returned, so every run arms the following
          // one.
          start(applicationContext, delayMillis)

         return@withContext Result.success()
        }


    companion object{
        private const val TAG = "DynamicMapStyleWorker"

        private const val dayTimeThreshold : Int = 7
        private const val nightTimeThreshold : Int = 21

        fun start(context: Context, delayMillis :Long = 0){
            WorkerStarter.enqueueDelayedWorkOrReplace(context, DayNightWorker::class.java, TAG, delayMillis)
        }

    }
    /**
     * Dagger generates the implementation: appContext and params are passed to create at run time,
     * while prefs and ioDispatcher come from the Dagger graph.
     */
    @AssistedFactory
    interface Factory: ChildWorkerFactory {
        override fun create(
            appContext: Context,
            params: WorkerParameters,
        ): DayNightWorker
    }
}
