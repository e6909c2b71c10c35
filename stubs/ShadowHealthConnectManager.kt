// Stand-in for Health Connect, the phone's health data service, which Robolectric lacks. It registers
// the "healthconnect" service and shadows android.health.connect.HealthConnectManager at the platform
// boundary, so the real connect-client library runs above it. It holds the records that other apps
// "wrote", loaded from a JSON file that a user makes (format in README.md), and answers the two calls
// the app makes by computing them from those records.
package cn.jalretec.healthbridge.stubs

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.BodyTemperatureMeasurementLocation
import android.health.connect.datatypes.BodyTemperatureRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RespiratoryRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Percentage
import android.health.connect.datatypes.units.Temperature
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper
import android.os.OutcomeReceiver
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthConnectManager {
    companion object {
        val records = mutableListOf<Record>()

        private val stages = mapOf(
            "unknown" to SleepSessionRecord.StageType.STAGE_TYPE_UNKNOWN,
            "awake" to SleepSessionRecord.StageType.STAGE_TYPE_AWAKE,
            "sleeping" to SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING,
            "out_of_bed" to SleepSessionRecord.StageType.STAGE_TYPE_AWAKE_OUT_OF_BED,
            "light" to SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_LIGHT,
            "deep" to SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_DEEP,
            "rem" to SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_REM,
            "awake_in_bed" to SleepSessionRecord.StageType.STAGE_TYPE_AWAKE_IN_BED,
        )

        /** Publishes the service on this device, with the SDK extension that carries background reads. */
        fun install(written: JSONArray) {
            ShadowSystemProperties.override("build.version.extensions.u", "13")
            ShadowServiceManager.addBinderService(
                "healthconnect",
                IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
            )
            records.clear()
            for (index in 0 until written.length()) records += record(written.getJSONObject(index))
        }

        private fun record(json: JSONObject): Record {
            val metadata = Metadata.Builder()
                .setDataOrigin(DataOrigin.Builder().setPackageName(json.getString("origin")).build())
                .build()
            fun time(name: String) = Instant.parse(json.getString(name))
            fun list(name: String) = json.optJSONArray(name) ?: JSONArray()
            return when (val type = json.getString("type")) {
                "sleep" -> SleepSessionRecord.Builder(metadata, time("start"), time("end"))
                    .setStages((0 until list("stages").length()).map { list("stages").getJSONObject(it) }.map {
                        SleepSessionRecord.Stage(Instant.parse(it.getString("start")), Instant.parse(it.getString("end")), stages.getValue(it.getString("stage")))
                    })
                    .build()
                "heartRate" -> HeartRateRecord.Builder(metadata, time("start"), time("end"),
                    (0 until list("samples").length()).map { list("samples").getJSONObject(it) }.map {
                        HeartRateRecord.HeartRateSample(it.getLong("bpm"), Instant.parse(it.getString("time")))
                    }).build()
                "hrv" -> HeartRateVariabilityRmssdRecord.Builder(metadata, time("time"), json.getDouble("rmssdMs")).build()
                "steps" -> StepsRecord.Builder(metadata, time("start"), time("end"), json.getLong("count")).build()
                "respiratoryRate" -> RespiratoryRateRecord.Builder(metadata, time("time"), json.getDouble("rate")).build()
                "oxygenSaturation" -> OxygenSaturationRecord.Builder(metadata, time("time"), Percentage.fromValue(json.getDouble("percent"))).build()
                "bodyTemperature" -> BodyTemperatureRecord.Builder(metadata, time("time"),
                    BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_FINGER, Temperature.fromCelsius(json.getDouble("celsius"))).build()
                else -> throw IllegalArgumentException("unknown record type $type")
            }
        }

        private fun origin(record: Record) = record.metadata.dataOrigin.packageName

        private fun start(record: Record): Instant = (record as? IntervalRecord)?.startTime ?: (record as InstantRecord).time

        /**
         * Only instant-based ranges are accepted: a LocalTimeRangeFilter fails the cast here,
         * whereas Health Connect also takes ranges in local date-time.
         */
        private fun bounds(filter: TimeRangeFilter?) =
            (filter as TimeInstantRangeFilter).let { (it.startTime ?: Instant.MIN) to (it.endTime ?: Instant.MAX) }

        private fun fromOrigins(record: Record, origins: Set<DataOrigin>) =
            origins.isEmpty() || origins.any { it.packageName == origin(record) }
    }

    /** Records of the type and origins whose start lies in the range, oldest first; the page token is an offset. */
    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter-based reads are served here: a ReadRecordsRequestUsingIds fails with a
        // ClassCastException, whereas Health Connect also reads records by their IDs.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val (rangeStart, rangeEnd) = bounds(filters.timeRangeFilter)
        // Records are matched without any read-permission check. Health Connect refuses reads of
        // data types the app holds no permission for.
        val matching = records.filter {
            filters.recordType.isInstance(it) && fromOrigins(it, filters.dataOrigins) &&
                !start(it).isBefore(rangeStart) && start(it).isBefore(rangeEnd)
        }.sortedBy(::start).map { filters.recordType.cast(it) }
        val from = filters.pageToken.coerceAtLeast(0).toInt()
        val page = matching.drop(from).take(filters.pageSize)
        val next = if (from + page.size < matching.size) (from + page.size).toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(page, next)) }
    }

    /** The steps total in the range, a record counted in proportion to its overlap, with the origins that gave it. */
    @Implementation
    protected fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val (rangeStart, rangeEnd) = bounds(request.timeRangeFilter)
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            // Any other aggregation type fails here with an IllegalArgumentException. Health
            // Connect computes many others, such as heart rate averages or sleep duration.
            require(type == StepsRecord.STEPS_COUNT_TOTAL) { "only the steps total is computed" }
            val parts = records.filterIsInstance<StepsRecord>()
                .filter { fromOrigins(it, request.dataOriginsFilters) }
                .mapNotNull { steps ->
                    val from = maxOf(steps.startTime, rangeStart)
                    val to = minOf(steps.endTime, rangeEnd)
                    val length = Duration.between(steps.startTime, steps.endTime).toMillis().toDouble()
                    if (to.isAfter(from)) steps to steps.count * Duration.between(from, to).toMillis() / length else null
                }
            if (parts.isEmpty()) continue
            results[AggregationTypeIdMapper.getInstance().getIdFor(type)] =
                AggregateResult(Math.round(parts.sumOf { it.second })).setDataOrigins(parts.map { origin(it.first) }.distinct())
        }
        executor.execute { callback.onResult(AggregateRecordsResponse<T>(results)) }
    }
}
