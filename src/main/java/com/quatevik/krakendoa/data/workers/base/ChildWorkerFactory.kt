/*
 * Contract for per-class factories that build a ListenableWorker from the app context and
 * WorkManager's parameters.
 */
package com.quatevik.krakendoa.data.workers.base

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

interface ChildWorkerFactory {
    fun create(appContext: Context, params: WorkerParameters): ListenableWorker
}
