/*
 * Runs one background sync, records attempt and completion times and a status text in SecureStore,
 * and maps each failure kind to success or retry.
 */
package cn.jalretec.healthbridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = SecureStore(applicationContext)
        // With sync switched off, success ends the run without triggering a retry.
        if (!store.enabled) return Result.success()
        store.lastBackgroundAttemptAt = Instant.now().toString()
        return try {
            SyncEngine.run(applicationContext, true)
            store.lastBackgroundCompletedAt = Instant.now().toString()
            Result.success()
        } catch (unavailable: HealthUnavailable) {
            store.lastStatus = unavailable.message.orEmpty()
            Result.success()
        } catch (e: CloudException) {
            // Only cloud errors flagged retryable are retried; the rest end as success.
            store.lastStatus = e.category
            if (e.retryable) Result.retry() else Result.success()
        } catch (_: Exception) {
            store.lastStatus = "本次同步未完成，稍后自动重试"
            Result.retry()
        }
    }
}
