/*
 * Time arithmetic for sleep totals. hasCompleteCoverage checks that intervals fill a window
 * without gaps. unionSeconds counts overlapping time only once. completeSleepHours uses both and
 * returns null unless every session is fully classified.
 */
package cn.jalretec.healthbridge

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The end is the earlier of next midnight and now, so today's range stops at now; zone-aware
 * midnights keep DST days at 23 or 25 hours.
 */
fun calendarDayRange(day: LocalDate, zone: ZoneId, now: Instant): Pair<Instant, Instant> =
    day.atStartOfDay(zone).toInstant() to minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), now)

fun completeSleepHours(sessions: List<SleepWindow>): Double? {
    if (sessions.isEmpty() || !sessions.all { hasCompleteCoverage(it.start, it.end, it.classified) }) return null
    // Asleep spans are clipped to their session, and overlaps across sessions are merged; e.g.
    // 22:00–02:00 plus 01:00–03:00 gives 5.0.
    return unionSeconds(sessions.flatMap { session ->
        session.asleep.map { maxOf(it.first, session.start) to minOf(it.second, session.end) }
    }) / 3600.0
}

fun hasCompleteCoverage(start: Instant, end: Instant, intervals: List<Pair<Instant, Instant>>): Boolean {
    if (!end.isAfter(start)) return false
    var coveredUntil = start
    // Empty or reversed intervals are dropped; a segment starting exactly at coveredUntil counts
    // as continuous.
    for ((segmentStart, segmentEnd) in intervals.filter { it.second.isAfter(it.first) }.sortedBy { it.first }) {
        if (!segmentEnd.isAfter(coveredUntil)) continue
        if (segmentStart.isAfter(coveredUntil)) return false
        coveredUntil = segmentEnd
        if (!coveredUntil.isBefore(end)) return true
    }
    return false
}

fun unionSeconds(intervals: List<Pair<Instant, Instant>>): Double {
    val ordered = intervals.filter { it.second.isAfter(it.first) }.sortedBy { it.first }
    if (ordered.isEmpty()) return 0.0
    var currentStart = ordered[0].first
    var currentEnd = ordered[0].second
    var total = 0.0
    ordered.drop(1).forEach { (start, end) ->
        if (!start.isAfter(currentEnd)) {
            if (end.isAfter(currentEnd)) currentEnd = end
        } else {
            // Uses millisecond precision; e.g. 0–10s, 5–20s, 30–40s sum to 30.0.
            total += Duration.between(currentStart, currentEnd).toMillis() / 1000.0
            currentStart = start
            currentEnd = end
        }
    }
    return total + Duration.between(currentStart, currentEnd).toMillis() / 1000.0
}
