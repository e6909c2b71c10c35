/*
 * Builds Health Connect records as JSON for the tests: record sets the type and origin, Oura's
 * package by default, then adds the given fields; sleep lays stages end to end from the session
 * start; ouraNights assembles three days of readings that the reader, sync and job tests all start
 * from.
 */
package cn.jalretec.healthbridge

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** One record in the Health Connect stand-in's file format (README). */
fun record(type: String, vararg fields: Pair<String, Any>, origin: String = OuraSource.PACKAGE): JSONObject =
    JSONObject().put("type", type).put("origin", origin).apply { fields.forEach { put(it.first, it.second) } }

/** A sleep session whose stages follow each other from its start, each for the given hours. */
fun sleep(start: Instant, end: Instant, vararg stages: Pair<String, Double>): JSONObject {
    // at moves forward by each stage in turn, so stages chain with no gaps; if their hours add up
    // to less than the session, its end is left uncovered.
    var at = start
    return record("sleep", "start" to "$start", "end" to "$end", "stages" to JSONArray(stages.map { (stage, hours) ->
        val from = at
        // Fractional hours are truncated to whole seconds: 0.5 gives 1800.
        at = at.plusSeconds((hours * 3600).toLong())
        JSONObject().put("stage", stage).put("start", "$from").put("end", "$at")
    }))
}

/**
 * Three nights that Oura wrote, one ending on each of the last three days, after local midnight and
 * before now, with every other kind of reading; and steps that another app wrote beside them.
 */
fun ouraNights(zone: ZoneId = ZoneId.systemDefault()): JSONArray {
    val today = LocalDate.now(zone)
    // A quarter of the time since local midnight: at 08:00 step is 2 hours, so each night ends at
    // 02:00 and its steps run to 04:00, both before now.
    val step = Duration.between(today.atStartOfDay(zone).toInstant(), Instant.now()).dividedBy(4)
    val records = JSONArray()
    for (daysAgo in 0L..2L) {
        val end = today.minusDays(daysAgo).atStartOfDay(zone).toInstant().plus(step)
        val start = end.minus(Duration.ofHours(8))
        records.put(sleep(start, end, "light" to 3.0, "deep" to 2.0, "awake" to 0.5, "rem" to 2.5))
        // Heart-rate samples of 58 and 52 bpm, both inside the night.
        records.put(record("heartRate", "start" to "$start", "end" to "${start.plusSeconds(7200)}", "samples" to JSONArray(listOf(
            JSONObject().put("time", "${start.plusSeconds(600)}").put("bpm", 58),
            JSONObject().put("time", "${start.plusSeconds(4200)}").put("bpm", 52),
        ))))
        records.put(record("hrv", "time" to "$end", "rmssdMs" to 42.5))
        records.put(record("respiratoryRate", "time" to "$end", "rate" to 14.2))
        records.put(record("oxygenSaturation", "time" to "$end", "percent" to 97.0))
        records.put(record("bodyTemperature", "time" to "$end", "celsius" to 36.4))
        records.put(record("steps", "start" to "$end", "end" to "${end.plus(step)}", "count" to 1200))
        // The same span from another app with a much larger count, so any total that wrongly
        // includes it stands out.
        records.put(record("steps", "start" to "$end", "end" to "${end.plus(step)}", "count" to 99999, origin = "com.other.app"))
    }
    return records
}
