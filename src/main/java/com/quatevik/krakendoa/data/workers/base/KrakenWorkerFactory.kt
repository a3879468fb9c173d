/*
 * Acts as a WorkManager factory: it picks a ChildWorkerFactory from an injected map keyed by
 * worker class and hands creation to that factory. A new provider instance is fetched on every
 * call.
 */
package com.quatevik.krakendoa.data.workers.base

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Inject
import javax.inject.Provider

class KrakenWorkerFactory @Inject constructor(
    private val workerFactories: Map<Class<out ListenableWorker>, @JvmSuppressWildcards Provider<ChildWorkerFactory>>
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // This finds the first entry whose key class equals or extends the class named by
        // workerClassName. Class.forName runs again for each entry checked and throws if the name
        // cannot be loaded.
        val foundEntry =
            workerFactories.entries.find { Class.forName(workerClassName).isAssignableFrom(it.key) }
        // An unmatched name or an empty map throws instead of returning null, so a worker is
        // always returned.
        val factoryProvider =
            foundEntry?.value
                ?: throw IllegalArgumentException("Unknown worker class name: $workerClassName")
        return factoryProvider.get().create(appContext, workerParameters)
    }

}
