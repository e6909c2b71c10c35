/*
 * Reads seven Health Connect record types for today and the two previous local calendar days,
 * keeping only records from the Oura package origin, and builds per-day summary rows that are
 * returned as a UTF-8 JSON byte array. Every Health Connect call goes through client(), which
 * first checks SDK availability. snapshot checks the granted permissions, reads each type through
 * the paged read helper, then walks the days from oldest to newest. For each day it picks records
 * either by local date or by whether a sample falls inside that day's sleep sessions. Days with no
 * metrics are dropped, and if every day is empty the result is null.
 */
package cn.jalretec.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/** Reads Health Connect directly and serializes only Oura-origin data. */
class HealthReader(private val context: Context) {
    companion object {
        const val backgroundPermission = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

        fun sdkStatus(context: Context): Int =
            HealthConnectClient.getSdkStatus(context)

        /**
         * Only used to derive dataPermissions; snapshot names each type explicitly, so a type
         * added here is not read unless snapshot also reads it.
         */
        val types = listOf(
            SleepSessionRecord::class,
            HeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class,
            StepsRecord::class,
            RespiratoryRateRecord::class,
            OxygenSaturationRecord::class,
            BodyTemperatureRecord::class
        )

        /**
         * One read permission per entry of types; snapshot and canRunBackground only require at
         * least one of them to be granted.
         */
        val dataPermissions = types
            .map { HealthPermission.getReadPermission(it) }
            .toSet()
    }

    /**
     * Throws HealthUnavailable unless the status equals SDK_AVAILABLE, so every method built on
     * client() can throw it too.
     */
    fun client(): HealthConnectClient {
        if (sdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            throw HealthUnavailable("当前手机没有可用的 Health Connect，请先安装或更新系统健康连接组件")
        }
        return HealthConnectClient.getOrCreate(context)
    }

    /**
     * Any exception, including HealthUnavailable from client(), becomes false, so this method
     * never throws.
     */
    fun backgroundSupported(): Boolean = try {
        client().features.getFeatureStatus(
            HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
        ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Exception) {
        false
    }

    suspend fun granted(): Set<String> = client().permissionController.getGrantedPermissions()
    /**
     * Each call to granted() queries the permission controller again.
     */
    suspend fun canRunBackground(): Boolean =
        backgroundSupported() && backgroundPermission in granted() && granted().any { it in dataPermissions }

    private suspend fun <T : Record> read(
        health: HealthConnectClient,
        type: KClass<T>,
        start: Instant,
        end: Instant,
        granted: Set<String>
    ): List<T> {
        // A missing read permission for this type yields an empty list, so snapshot omits that
        // metric rather than failing.
        if (HealthPermission.getReadPermission(type) !in granted) return emptyList()
        val result = mutableListOf<T>()
        var token: String? = null
        // Follows page tokens of up to 1,000 records each until the response token is null.
        do {
            val response = health.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    dataOriginFilter = setOf(DataOrigin(OuraSource.PACKAGE)),
                    pageSize = 1_000,
                    pageToken = token
                )
            )
            // Origin is checked again per record with OuraSource.accepts, on top of the request's
            // dataOriginFilter; only accepted records count toward the cap.
            result += response.records.filter {
                OuraSource.accepts(it.metadata.dataOrigin.packageName)
            }
            // Throwing discards everything read so far, so a truncated list is never returned; the
            // check runs after each page.
            if (result.size > 20_000) {
                throw HealthUnavailable("健康记录数量过多，已停止本次读取，未上传不完整快照")
            }
            token = response.pageToken
        } while (token != null)
        return result
    }

    suspend fun snapshot(requireBackground: Boolean): ByteArray? {
        val health = client()
        val granted = health.permissionController.getGrantedPermissions()
        // Having no data permission at all is an error, whereas permissions without any matching
        // records end in a null return.
        if (!granted.any { it in dataPermissions }) {
            throw HealthUnavailable("尚未授权任何健康数据，请先在应用内授权")
        }
        if (requireBackground &&
            (!backgroundSupported() || backgroundPermission !in granted)
        ) {
            throw HealthUnavailable("后台健康读取未获授权或当前系统不支持，请打开应用完成设置")
        }

        // With today as 12 June, windowStart is 10 June 00:00 local and readStart is 24 hours
        // earlier; sleep and heart use readStart because a session ending on 10 June can begin the
        // evening before.
        val zone = ZoneId.systemDefault()
        val end = Instant.now()
        val today = LocalDate.now(zone)
        val windowStart = today.minusDays(2).atStartOfDay(zone).toInstant()
        val readStart = windowStart.minusSeconds(24 * 3_600)

        val sleep = read(health, SleepSessionRecord::class, readStart, end, granted)
            .sortedBy { it.startTime }
        val heart = read(health, HeartRateRecord::class, readStart, end, granted)
            .sortedBy { it.startTime }
        val hrv = read(health, HeartRateVariabilityRmssdRecord::class, windowStart, end, granted)
            .sortedBy { it.time }
        val respiratory = read(health, RespiratoryRateRecord::class, windowStart, end, granted)
            .sortedBy { it.time }
        val oxygen = read(health, OxygenSaturationRecord::class, windowStart, end, granted)
            .sortedBy { it.time }
        val temperature = read(health, BodyTemperatureRecord::class, windowStart, end, granted)
            .sortedBy { it.time }

        // Stages counted as actual sleep, and the wider set of stages that classify session time.
        val asleepStages = setOf(
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
            SleepSessionRecord.STAGE_TYPE_SLEEPING
        )
        // Stage types outside this set, such as unknown stages, land in neither interval list
        // below.
        val actualAndAwakeStages = asleepStages + setOf(
            SleepSessionRecord.STAGE_TYPE_AWAKE,
            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
            SleepSessionRecord.STAGE_TYPE_OUT_OF_BED
        )

        val days = JSONArray()
        // Counting 2 down to 0 puts the oldest day first in the records array.
        for (offset in 2 downTo 0) {
            val day = today.minusDays(offset.toLong())
            val row = JSONObject().put("day", day.toString()).put("source", "oura")
            // A session belongs to the day its end falls on, using its recorded end offset or else
            // the system zone's offset; 22:00 on 10 June to 06:30 on 11 June counts for 11 June.
            val daySessions = sleep.filter {
                val offsetAtEnd = it.endZoneOffset ?: zone.rules.getOffset(it.endTime)
                it.endTime.atOffset(offsetAtEnd).toLocalDate() == day
            }
            val notes = mutableListOf("Android Health Connect；仅 Oura 来源；非直接戒指连接")

            val sleepWindows = daySessions.map { session ->
                SleepWindow(
                    start = session.startTime,
                    end = session.endTime,
                    classified = session.stages
                        .filter { it.stage in actualAndAwakeStages }
                        .map { stage -> stage.startTime to stage.endTime },
                    asleep = session.stages
                        .filter { it.stage in asleepStages }
                        .map { stage -> stage.startTime to stage.endTime }
                )
            }
            // When completeSleepHours gives null, sessions are reported only under
            // sleepSessionHours with a note, so session time is never written as sleepHours.
            val actualSleepHours = completeSleepHours(sleepWindows)
            if (actualSleepHours != null) {
                row.put("sleepHours", rounded(actualSleepHours))
            } else if (daySessions.isNotEmpty()) {
                // The union of session intervals in seconds is converted to hours; 27,000 seconds
                // gives 7.5.
                val sessionHours = unionSeconds(
                    daySessions.map { it.startTime to it.endTime }
                ) / 3_600.0
                row.put("sleepSessionHours", rounded(sessionHours))
                notes += "至少一段睡眠会话分期缺失、有空档或含未知分期，仅保留会话时长，不当作实际睡眠时长"
            }

            // Samples from all heart records are kept when their time lies in [start, end) of any
            // session of this day; samples outside sessions are ignored.
            val nightHeartSamples = heart.flatMap { record ->
                record.samples.filter { sample ->
                    daySessions.any { s -> !sample.time.isBefore(s.startTime) && sample.time.isBefore(s.endTime) }
                }
            }.map { it.beatsPerMinute.toDouble() }
            if (nightHeartSamples.isNotEmpty()) {
                row.put("nightHeartRateBpm", rounded(nightHeartSamples.average()))
                // The minimum is written unrounded, as recorded.
                row.put("lowestHeartRateBpm", nightHeartSamples.min())
            }

            // HRV, respiratory, oxygen and temperature use the system zone date of each instant,
            // not the record's own offset.
            val hrvValues = hrv.filter { it.time.dateOf(zone) == day }
                .map { it.heartRateVariabilityMillis }
            if (hrvValues.isNotEmpty()) {
                row.put("averageHrvMs", rounded(hrvValues.average()))
                notes += "HRV为当日可用RMSSD记录均值"
            }

            // Steps come from a per-day aggregate, not from read, and are skipped without the
            // steps read permission.
            if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
                val (dayStart, dayEnd) = calendarDayRange(day, zone, end)
                // Skips the aggregate when the computed range is empty or inverted.
                if (dayEnd > dayStart) {
                    val aggregate = health.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(dayStart, dayEnd),
                            dataOriginFilter = setOf(DataOrigin(OuraSource.PACKAGE))
                        )
                    )
                    // The total is written only when present and OuraSource.acceptsAggregate
                    // approves the list of contributing origin packages.
                    aggregate[StepsRecord.COUNT_TOTAL]?.let {
                        if (OuraSource.acceptsAggregate(
                                aggregate.dataOrigins.map { origin -> origin.packageName })) { row.put("steps", it) }
                    }
                }
            }

            val respirationValues = respiratory.filter { it.time.dateOf(zone) == day }
                .map { it.rate }
            if (respirationValues.isNotEmpty()) row.put("respiratoryRate", rounded(respirationValues.average()))

            val oxygenValues = oxygen.filter { it.time.dateOf(zone) == day }
                .map { it.percentage.value }
            if (oxygenValues.isNotEmpty()) row.put("spo2Percent", rounded(oxygenValues.average()))

            val temperatureValues = temperature.filter { it.time.dateOf(zone) == day }
            if (temperatureValues.isNotEmpty()) {
                row.put("bodyTemperatureC", rounded(temperatureValues.map { it.temperature.inCelsius }.average()))
                notes += "体温为绝对测量值，未转换为Oura基线偏差"
            }

            // Every row starts with day and source, so a length above 2 means at least one metric
            // was added; only then are notes attached.
            if (row.length() > 2) {
                row.put("notes", notes.joinToString("；"))
                days.put(row)
            }
        }
        // Null tells the caller there is nothing to upload, distinct from the permission errors
        // thrown above.
        if (days.length() == 0) return null

        // Wraps the rows with metadata naming the origin package, the zone id and the format
        // version.
        return JSONObject()
            .put("records", days)
            .put("healthConnect", JSONObject()
                .put("origin", OuraSource.PACKAGE)
                .put("timeZone", zone.id)
                .put("scope", "last_three_calendar_days")
                .put("formatVersion", 1))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Converts using the given zone, which snapshot always passes as the system default.
     */
    private fun Instant.dateOf(zone: ZoneId): LocalDate = atZone(zone).toLocalDate()

    // Rounds to two decimal places.
    private fun rounded(value: Double): Double {
        // Math.rint rounds halves to even: 7.456 becomes 745.6, then 746.0, then 7.46, while 0.125
        // becomes 12.5, then 12.0, then 0.12.
        return Math.rint(value * 100.0) / 100.0
    }
}
