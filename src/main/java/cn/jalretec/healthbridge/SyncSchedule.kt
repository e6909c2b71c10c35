/*
 * Schedules SyncWorker as one named periodic job every 15 minutes, run only with a connected
 * network, and cancels that job by the same name.
 */
package cn.jalretec.healthbridge

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncSchedule {
    /**
     * Both enable and disable use this name, so cancelling reaches exactly the job enable queued.
     */
    private const val NAME = "jalretec_health_auto_sync_v1"

    fun enable(context: Context) {
        // When a run asks for retry, the delay starts at 30 seconds and grows exponentially.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS,
            )
            .build()
        // KEEP leaves an already-queued job as it is, so calling enable again does not restart its
        // schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun disable(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(NAME)
    }
}
