// Stand-in for the cloud relay ("知己桥云中转") and the paired computer, which this repo doesn't hold.
// Written from CloudApi's and SyncEngine's calls: it serves pair, device/renew, mobile/status and upload
// on 127.0.0.1 with the error codes the app reads, keeping its state in memory. As the computer it makes
// an RSA-2048 key pair, prints the pairing link, and on request receives the pending ciphertext:
// unwraps the key, decrypts, unframes, saves the snapshot JSON and marks the message delivered.
package cn.jalretec.healthbridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Relay(
    port: Int,
    private val deviceLifetime: Duration = Duration.ofDays(30),
    private val outDir: File = File("received"),
    private val messageLifetime: Duration = Duration.ofHours(24),
) {
    class Message(val id: String, val body: ByteArray, val iv: String, val wrappedKey: String, val queuedAt: Instant) {
        var deliveredAt: Instant? = null
    }

    private val keys = KeyPairGenerator.getInstance("RSA")
        .apply { initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)) }.generateKeyPair()
    private val channel = hex(16)
    private var pairingToken: String? = null
    private val devices = HashMap<String, Instant>()
    val messages = LinkedHashMap<String, Message>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("error", "internal_error"))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** A link with a fresh one-time pairing token. */
    @Synchronized
    fun newLink(): String {
        pairingToken = hex(16)
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(keys.public.encoded).joinToString("") { "%02x".format(it) }
        return "jalretec://pair?origin=${URLEncoder.encode(origin, "UTF-8")}&channel=$channel&token=$pairingToken&fingerprint=$fingerprint"
    }

    private fun status(message: Message, now: Instant) = when {
        message.deliveredAt != null -> "delivered"
        now.isAfter(message.queuedAt.plus(messageLifetime)) -> "expired"
        else -> "pending"
    }

    private fun describe(message: Message, now: Instant) = JSONObject()
        .put("id", message.id)
        .put("status", status(message, now))
        .put("queuedAt", message.queuedAt.toString())
        .putOpt("deliveredAt", message.deliveredAt?.toString())

    private fun handle(exchange: HttpExchange) {
        val now = Instant.now()
        val path = exchange.requestURI.path
        val body = exchange.requestBody.use { it.readNBytes(BODY_LIMIT + 1) }
        if (body.size > BODY_LIMIT) return reply(exchange, 413, JSONObject().put("error", "payload_too_large"))
        if (path == "/computer/receive" && exchange.requestMethod == "POST") {
            return reply(exchange, 200, JSONObject().put("saved", JSONArray(receive().map { it.path })))
        }
        if (path == "/api/cloud/pair" && exchange.requestMethod == "POST") {
            val request = JSONObject(String(body))
            if (pairingToken == null || request.optString("channelId") != channel || request.optString("pairingToken") != pairingToken) {
                return reply(exchange, 401, JSONObject().put("error", "pairing_expired_or_invalid"))
            }
            pairingToken = null
            val deviceToken = hex(32)
            devices[deviceToken] = now.plus(deviceLifetime)
            val key = keys.public as RSAPublicKey
            return reply(exchange, 200, JSONObject()
                .put("deviceToken", deviceToken)
                .put("publicKey", JSONObject().put("kty", "RSA").put("n", base64url(key.modulus)).put("e", base64url(key.publicExponent)))
                .put("expiresAt", devices.getValue(deviceToken).toString())
                .put("deviceName", request.optString("deviceName")))
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
        if (exchange.requestHeaders.getFirst("x-channel-id") != channel || devices[bearer]?.isAfter(now) != true) {
            return reply(exchange, 401, JSONObject().put("error", "device_expired_or_revoked"))
        }
        when ("${exchange.requestMethod} $path") {
            "POST /api/cloud/device/renew" -> {
                devices[bearer] = now.plus(deviceLifetime)
                reply(exchange, 200, JSONObject().put("expiresAt", devices.getValue(bearer).toString()))
            }
            "GET /api/cloud/mobile/status" -> reply(exchange, 200, JSONObject()
                .put("messages", JSONArray(messages.values.map { describe(it, now) }))
                .put("pendingCount", messages.values.count { status(it, now) == "pending" }))
            "POST /api/cloud/upload" -> {
                val id = exchange.requestHeaders.getFirst("x-message-id")
                val existing = messages[id]
                if (existing != null && status(existing, now) == "expired") {
                    return reply(exchange, 410, JSONObject().put("error", "message_expired"))
                }
                val message = existing ?: Message(id, body, exchange.requestHeaders.getFirst("x-iv"),
                    exchange.requestHeaders.getFirst("x-wrapped-key"), now).also { messages[id] = it }
                reply(exchange, 200, describe(message, now))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not_found"))
        }
    }

    /** The computer's part: decrypts each pending message, saves its payload and marks it delivered. */
    @Synchronized
    fun receive(): List<File> {
        val now = Instant.now()
        return messages.values.filter { status(it, now) == "pending" }.map { message ->
            val oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            oaep.init(Cipher.DECRYPT_MODE, keys.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            val key = oaep.doFinal(Base64.getDecoder().decode(message.wrappedKey))
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.getDecoder().decode(message.iv)))
            val frame = gcm.doFinal(message.body)
            val length = ByteBuffer.wrap(frame).int
            val metadata = JSONObject(String(frame, 4, length))
            outDir.mkdirs()
            val file = File(outDir, "${message.id}-${metadata.getString("name")}")
            file.writeBytes(frame.copyOfRange(4 + length, frame.size))
            message.deliveredAt = Instant.now()
            println("received ${message.id}: $metadata -> $file")
            file
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The envelope's largest frame (64 KiB header, 10 MiB payload) with its GCM tag. */
        const val BODY_LIMIT = 10 * 1024 * 1024 + 65536 + 4 + 16

        private fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        private fun base64url(value: BigInteger): String {
            val bytes = value.toByteArray().let { if (it[0] == 0.toByte() && it.size > 1) it.copyOfRange(1, it.size) else it }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /**
         * Usage: Relay PORT [--device-days N] [--out DIR]. Then type "link" for a fresh pairing link
         * or "receive" to receive as the computer (POST /computer/receive does the same).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
            val relay = Relay(
                args[0].toInt(),
                Duration.ofDays(option("--device-days")?.toLong() ?: 30),
                File(option("--out") ?: "received"),
            )
            println("relay on ${relay.origin}; pairing link:\n${relay.newLink()}")
            generateSequence(::readLine).forEach { line ->
                when (line.trim()) {
                    "link" -> println(relay.newLink())
                    "receive" -> println("received ${relay.receive().size} message(s)")
                }
            }
        }
    }
}
