/*
 * Holds a sleep period's start and end plus classified and asleep intervals as instant pairs.
 */
package cn.jalretec.healthbridge

import java.time.Instant

data class SleepWindow(
    val start: Instant,
    val end: Instant,
    val classified: List<Pair<Instant, Instant>>,
    val asleep: List<Pair<Instant, Instant>>,
)
