/*
 * Puts each worker's ChildWorkerFactory into a Dagger map keyed by the worker class through
 * WorkerKey.
 */
package com.quatevik.krakendoa.data.di.modules

import androidx.work.ListenableWorker

import com.quatevik.krakendoa.data.workers.DayNightWorker
import com.quatevik.krakendoa.data.workers.base.ChildWorkerFactory

import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.multibindings.IntoMap

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.reflect.KClass

@Module
interface WorkerBindingModule {

    /**
     * Adds DayNightWorker.Factory to the map under DayNightWorker::class; each further worker
     * needs another method like this one.
     */
    @WorkerKey(DayNightWorker::class)
    @Binds
    @IntoMap
    fun bindDayNightWorker(factory: DayNightWorker.Factory): ChildWorkerFactory

    //...add more workers here

    @MapKey
    @Target(AnnotationTarget.FUNCTION)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class WorkerKey(val value: KClass<out ListenableWorker>)
}
