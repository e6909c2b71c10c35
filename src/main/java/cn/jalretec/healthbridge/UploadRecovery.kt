/*
 * Classifies upload outcomes: which responses to retry, which to drop as expired, and whether a
 * delivery is confirmed.
 */
package cn.jalretec.healthbridge

import java.time.Instant

object UploadRecovery {
    /**
     * For example, 503 and 429 retry, 404 does not, and 409 retries only with upload_in_progress.
     */
    fun retryable(httpStatus: Int, errorCode: String?) =
        httpStatus == 408 ||
            httpStatus == 429 ||
            httpStatus >= 500 ||
            (httpStatus == 409 && errorCode == "upload_in_progress")

    fun discardExpired(httpStatus: Int?, errorCode: String?) =
        httpStatus == 410 && errorCode == "message_expired"

    /**
     * A deliveredAt that Instant.parse rejects yields false.
     */
    fun confirmedDelivered(status: String, deliveredAt: String): Boolean {
        if (status != "delivered") return false
        return try {
            Instant.parse(deliveredAt)
            true
        } catch (_: Exception) {
            false
        }
    }
}
