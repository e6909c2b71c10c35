/*
 * Failure holding a user-facing message, retry flag and optional HTTP details.
 */
package cn.jalretec.healthbridge

class CloudException(
    val category: String,
    val retryable: Boolean,
    val httpStatus: Int? = null,
    val errorCode: String? = null
) : Exception(category)
