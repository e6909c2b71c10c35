/*
 * Exception type that carries only a message, with no cause.
 */
package cn.jalretec.healthbridge

class HealthUnavailable(message: String) : Exception(message)
