/*
 * Schedules one-shot WorkManager jobs with a start delay, each under a unique name that also
 * serves as its tag. Callers only need enqueueDelayedWorkOrReplace, which builds the request and
 * then enqueues it.
 */
package com.quatevik.krakendoa.data.workers.base

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class WorkerStarter {

    companion object{
        fun enqueueDelayedWorkOrReplace(
            context: Context,
            workerClass: Class<out ListenableWorker>,
            uniqueName: String,
            delayMillis: Long
        ) {
            val workRequest = getOneTimeWorkerDelayed(
                workerClass,
                uniqueName,
                delayMillis
            )

            // REPLACE cancels pending or running work that has the same uniqueName before
            // enqueuing. Repeated calls therefore restart the delay instead of stacking several
            // jobs.
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    uniqueName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )

        }

        private fun getOneTimeWorkerDelayed(
            workerClass: Class<out ListenableWorker>,
            tagAndUniqueName: String,
            delayMillis: Long
        ): OneTimeWorkRequest {
            // The unique name is also the tag, so this work can be queried or cancelled by tag
            // too. The delay counts from the moment of enqueuing.
            return OneTimeWorkRequest.Builder(
                workerClass
            )
                .addTag(tagAndUniqueName)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build()
        }

    }

}
