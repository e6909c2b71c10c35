/*
 * Robolectric tests of the app's Android-facing rules, run against a local HTTP server that
 * answers as the relay. CloudApiTest maps relay answers to CloudException fields, HealthReaderTest
 * checks how Health Connect records become day rows, SyncEngineTest drives repeated sync runs
 * through failed, expired and renewed cases, and SyncWorkerTest checks the worker's Result and the
 * status it records. Every @Before calls Host.startProcess before Host.app is used, and the tests
 * that start a server stop it in @After.
 */
package cn.jalretec.healthbridge

import android.os.Process
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import cn.jalretec.healthbridge.stubs.Host
import cn.jalretec.healthbridge.stubs.ShadowHealthConnectManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.interfaces.RSAPublicKey
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A relay of the test's own: status and renewal answer plainly, other calls get the answers queued in it. */
class ScriptedRelay {
    /**
     * The x-message-id header of every request whose path ends in /upload, in arrival order, so
     * tests can tell a resend from a new message.
     */
    val uploads = mutableListOf<String>()
    /**
     * Queued (status, body) pairs, one used per request that is neither status nor renew; once
     * empty, each such request gets 200 with a pending status stamped with the current time.
     */
    val answers = ArrayDeque<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (path.endsWith("/upload")) uploads += exchange.requestHeaders.getFirst("x-message-id")
            val (status, body) = when {
                path.endsWith("/status") -> 200 to """{"messages":[],"pendingCount":0}"""
                // Renewal always answers with an expiry 30 days out, which the renewal test
                // detects by requiring more than 29 days.
                path.endsWith("/renew") -> 200 to """{"expiresAt":"${Instant.now().plus(Duration.ofDays(30))}"}"""
                else -> answers.removeFirstOrNull() ?: (200 to """{"status":"pending","queuedAt":"${Instant.now()}"}""")
            }
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body, as for the empty 302; otherwise the exact
            // length is declared.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val origin = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)
}

/** What the permission screen leaves behind once the user allowed every data read. */
fun grantHealthReads() =
    HealthReader.dataPermissions.forEach { Host.app.packageManager.grantRuntimePermission(Host.app.packageName, it, Process.myUserHandle()) }

@RunWith(RobolectricTestRunner::class)
class CloudApiTest {
    private val relay = ScriptedRelay()
    private val api = CloudApi(relay.origin)
    private val config = JSONObject().put("deviceToken", "a".repeat(64)).put("channelId", "c")

    @Before
    fun start() = Host.startProcess(null)

    @After
    fun stop() = relay.stop()

    /**
     * Queues one answer and expects the next call to throw; auth is null for calls made without a
     * device credential, such as pairing.
     */
    private fun failure(status: Int, body: String, path: String = "/api/cloud/upload", auth: JSONObject? = config): CloudException {
        relay.answers += status to body
        return assertThrows(CloudException::class.java) { api.call(path, "POST", auth, "{}".toByteArray()) }
    }

    @Test
    fun statusAndErrorCodeGiveTheMessageAndWhetherToRetry() {
        // Pairing with pairing_expired_or_invalid and an upload with unauthorized both get 401,
        // yet must give different messages, so the error code takes part in the mapping.
        assertTrue(failure(401, """{"error":"pairing_expired_or_invalid"}""", "/api/cloud/pair", null).category.startsWith("配对码已过期或无效"))
        assertTrue(failure(401, """{"error":"unauthorized"}""").category.startsWith("设备凭证已失效或被撤销"))
        // 403 with the same unauthorized code as the 401 above still gives its own message, so the
        // status number matters too.
        assertTrue(failure(403, """{"error":"unauthorized"}""").category.startsWith("服务器拒绝访问"))
        // 409 is retryable here because of upload_in_progress; UploadRecoveryTest checks that a
        // bare 409 is not.
        failure(409, """{"error":"upload_in_progress"}""").let { assertTrue(it.retryable && it.category.startsWith("上一条密文仍在云端处理中")) }
        failure(410, """{"error":"message_expired"}""").let { assertFalse(it.retryable); assertEquals("message_expired", it.errorCode) }
        // An error value that is not in code form must come back as a null errorCode, and the
        // message falls back to the HTTP status.
        failure(503, """{"error":"Not A Code"}""").let { assertTrue(it.retryable); assertNull(it.errorCode); assertEquals("云中转暂时不可用（HTTP 503）", it.category) }
        // A 302 with an empty body must not be followed: the call fails with the redirect message
        // instead.
        assertEquals("服务器重定向已被阻止，请检查电脑配对地址", failure(302, "").category)
    }

    @Test
    fun anOversizedAnswerIsRefused() {
        // 262145 bytes, one past 256 × 1024, must be refused with the oversized-answer message.
        relay.answers += 200 to "x".repeat(256 * 1024 + 1)
        assertEquals("云端响应过大", assertThrows(CloudException::class.java) { api.call("/api/cloud/upload", "POST", config) }.category)
    }

    @Test
    fun aDeviceTokenThatIsNotLowercaseHexIsRefused() {
        relay.answers += 200 to JSONObject().put("deviceToken", "A".repeat(64)).toString()
        // pair must reject a deviceToken of the right length that is uppercase hex.
        assertThrows(IllegalArgumentException::class.java) { api.pair(PairingSpec(relay.origin, "c", "t", "0".repeat(64)), "phone") }
    }
}

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
    private val zone = ZoneId.systemDefault()

    @Before
    fun start() {
        Host.startProcess(JSONArray())
        grantHealthReads()
    }

    /**
     * Installs the records into ShadowHealthConnectManager, takes a snapshot and returns its
     * records array as objects, or null when snapshot returned null.
     */
    private fun days(records: JSONArray): List<JSONObject>? {
        ShadowHealthConnectManager.install(records)
        val snapshot = runBlocking { HealthReader(Host.app).snapshot(false) } ?: return null
        val rows = JSONObject(String(snapshot)).getJSONArray("records")
        return (0 until rows.length()).map { rows.getJSONObject(it) }
    }

    @Test
    fun eachNightCountsForTheDayItEndsWithOnlyOurasReadings() {
        val today = LocalDate.now(zone)
        // ouraNights ends one night on each of the last three days, so three rows are expected,
        // oldest first.
        val rows = days(ouraNights())!!
        assertEquals((2L downTo 0L).map { today.minusDays(it).toString() }, rows.map { it.getString("day") })
        rows.forEach {
            // Asleep stages 3 + 2 + 2.5 = 7.5 hours with the 0.5 awake left out; night heart rate
            // is (58 + 52) / 2 = 55, lowest 52, and only Oura's 1200 steps count, not the other
            // app's.
            assertEquals(7.5, it.getDouble("sleepHours"), 0.0)
            assertEquals(listOf(55.0, 52.0, 42.5, 1200.0, 14.2, 97.0, 36.4), listOf("nightHeartRateBpm", "lowestHeartRateBpm",
                "averageHrvMs", "steps", "respiratoryRate", "spo2Percent", "bodyTemperatureC").map(it::getDouble))
        }
    }

    @Test
    fun stagesWithAGapKeepOnlySessionHoursWithANote() {
        val end = LocalDate.now(zone).atStartOfDay(zone).toInstant().plusSeconds(1)
        // The stages fill 8 hours of a session 8 h 1 s long, leaving its last second uncovered,
        // and one stage is unknown; the row must then omit sleepHours, give the session as 8.0
        // hours and explain in notes.
        val row = days(JSONArray().put(sleep(end.minusSeconds(8 * 3600 + 1), end, "light" to 3.0, "unknown" to 1.0, "deep" to 4.0)))!!.single()
        assertFalse(row.has("sleepHours"))
        assertEquals(8.0, row.getDouble("sleepSessionHours"), 0.0)
        assertTrue(row.getString("notes").contains("仅保留会话时长"))
    }

    @Test
    fun recordsOfAnotherOriginAreLeftOut() {
        val nights = ouraNights()
        // Every record, including those already from com.other.app, gets the other origin; with no
        // Oura record left the snapshot must be null.
        val others = JSONArray((0 until nights.length()).map { nights.getJSONObject(it).put("origin", "com.other.app") })
        assertNull(days(others))
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val relay = ScriptedRelay()
    /**
     * A getter, so each use makes a new SecureStore over the same preferences.
     */
    private val store get() = SecureStore(Host.app)
    private val queued get() = File(Host.app.filesDir, "pending_envelope.json").exists()
    /**
     * An expiry 30 days out keeps renewal from running, except in the test that shortens it.
     */
    private val config = JSONObject().put("origin", relay.origin).put("channelId", "c").put("deviceToken", "a".repeat(64))
        .put("expiresAt", Instant.now().plus(Duration.ofDays(30)).toString()).put("publicKey", jwk(rsaKeys().public as RSAPublicKey))

    @Before
    fun start() {
        Host.startProcess(ouraNights())
        grantHealthReads()
        store.saveConfig(config)
    }

    @After
    fun stop() = relay.stop()

    /**
     * The exception a sync run threw, or null when it finished without one.
     */
    private fun run() = runCatching { runBlocking { SyncEngine.run(Host.app, false) } }.exceptionOrNull()

    @Test
    fun aQueueLeftByAFailedUploadIsSentAgainOnTheNextRun() {
        // Only the first upload gets 503; later requests fall back to the default pending answer.
        relay.answers += 503 to "{}"
        assertTrue(run() is CloudException)
        assertTrue(queued)
        assertNull(run())
        assertFalse(queued)
        // Both uploads carry the same message id, so the second run resends the queued message
        // rather than building a new one.
        assertEquals(listOf(relay.uploads[0], relay.uploads[0]), relay.uploads)
    }

    @Test
    fun anExpiredMessageIsDroppedAndTheSameDataGoesAgain() {
        relay.answers += 503 to "{}"
        run()
        // The resend from the queue gets 410 message_expired, the queue is dropped and the same
        // run uploads again with a new id, hence three uploads in all.
        relay.answers += 410 to """{"error":"message_expired"}"""
        assertNull(run())
        assertEquals(3, relay.uploads.size)
        assertNotEquals(relay.uploads[1], relay.uploads[2])
        assertTrue(store.lastStatus.startsWith("密文已进入云中转") && !queued)
    }

    @Test
    fun aQueueSealedForAnotherChannelIsDropped() {
        relay.answers += 503 to "{}"
        run()
        // put also changes the shared config object before it is saved; the queued message was
        // built for channel c, so the next run must refuse it and clear the queue.
        store.saveConfig(config.put("channelId", "another"))
        assertEquals("接收电脑已经改变，请再次同步", run()?.message)
        assertFalse(queued)
    }

    @Test
    fun aCredentialExpiringWithinSevenDaysIsRenewed() {
        // Six days left is inside the seven-day window, so the run must renew and save the 30-day
        // expiry the relay returns.
        store.saveConfig(config.put("expiresAt", Instant.now().plus(Duration.ofDays(6)).toString()))
        assertNull(run())
        assertTrue(Instant.parse(store.config()!!.getString("expiresAt")).isAfter(Instant.now().plus(Duration.ofDays(29))))
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val store get() = SecureStore(Host.app)

    @Before
    fun start() = Host.startProcess(JSONArray())

    private fun work() = runBlocking { TestListenableWorkerBuilder.from(Host.app, SyncWorker::class.java).build().doWork() }

    @Test
    fun pausedSucceedsWithoutWork() {
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("", store.lastBackgroundAttemptAt)
    }

    @Test
    fun healthUnavailableSucceedsWithItsMessage() {
        store.enabled = true
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("请先扫描电脑配对码", store.lastStatus)
        assertTrue(store.lastBackgroundAttemptAt.isNotEmpty() && store.lastBackgroundCompletedAt.isEmpty())
    }

    @Test
    fun aRetryableCloudFailureRetries() {
        // Binds and then closes a socket to get a port nothing listens on, so the connection is
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        store.enabled = true
        // The config carries only origin and expiresAt; the refused connection must count as
        // retryable and end in Result.retry with the network message.
        store.saveConfig(JSONObject().put("origin", "http://127.0.0.1:$closed").put("expiresAt", Instant.now().plus(Duration.ofDays(30)).toString()))
        assertEquals(ListenableWorker.Result.retry(), work())
        assertEquals("网络连接或云端响应异常，请检查中转网址后重试", store.lastStatus)
    }
}
