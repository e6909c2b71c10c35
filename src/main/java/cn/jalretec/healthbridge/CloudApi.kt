/*
 * Sends requests to a cloud relay under /api/cloud/ and returns the replies as JSONObject.
 * Failures become a CloudException that carries a message, a retry flag, the status and the error
 * code. pair posts the pairing data and checks the token, key and expiry in the reply. It then
 * adds origin and channel, so the result can serve as the config that call uses for its bearer and
 * channel headers. renewIfNeeded updates that config's expiresAt in place.
 */
package cn.jalretec.healthbridge

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject

class CloudApi(private val origin: String) {
    init {
        // Validated once here, because every call joins request paths directly onto this origin.
        PairingSpec.requireValidOrigin(origin)
    }

    fun pair(spec: PairingSpec, name: String): JSONObject {
        val body = JSONObject()
            .put("channelId", spec.channel)
            .put("pairingToken", spec.token)
            .put("deviceName", name).toString().toByteArray()
        val result = call("/api/cloud/pair", "POST", body = body)
        // The device token must be exactly 64 lowercase hex characters; otherwise require throws
        // IllegalArgumentException, which is not a CloudException because it is outside call's
        // handling.
        require(Regex("[0-9a-f]{64}").matches(result.getString("deviceToken")))
        Envelope.verifyFingerprint(result.getJSONObject("publicKey"), spec.fingerprint)
        // Parsed only to reject a malformed expiry; the value is discarded and a parse error
        // propagates.
        Instant.parse(result.getString("expiresAt"))
        // Adds origin and channel to the reply so it can be passed as the config for call and
        // renewIfNeeded.
        result.put("origin", spec.origin).put("channelId", spec.channel)
        return result
    }

    fun call(
        path: String,
        method: String = "GET",
        config: JSONObject? = null,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap()
    ): JSONObject {
        // Checked before the try block, so a bad path surfaces as IllegalArgumentException, not
        // CloudException.
        require(path.startsWith("/api/cloud/"))
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx response reaches the status check and gets the redirect
            // message instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            if (config != null) {
                connection.setRequestProperty("Authorization", "Bearer ${config.getString("deviceToken")}")
                connection.setRequestProperty("x-channel-id", config.getString("channelId"))
            }
            // Caller headers are set after the defaults, so a header with the same name replaces
            // Accept, Content-Type or the auth headers.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                // The error code is kept only when the body parses as JSON and its error field
                // matches [a-z_]{1,64}; any failure, including a body over 16 KiB, yields null.
                val errorCode = try {
                    connection.errorStream?.use { stream ->
                        JSONObject(String(stream.readLimited(16 * 1024)))
                            .optString("error")
                            .takeIf { code -> code.matches(Regex("[a-z_]{1,64}")) }
                    }
                } catch (_: Exception) {
                    null
                }
                val category = when (status) {
                    // For example, an authenticated non-pair call answered 403 with unauthorized
                    // falls through to the generic access-denied message, because that code counts
                    // only with 401.
                    401, 403 -> when {
                        path == "/api/cloud/pair" &&
                            config == null &&
                            errorCode == "pairing_expired_or_invalid" ->
                            "配对码已过期或无效（HTTP $status），请在电脑刷新二维码后重试"
                        path != "/api/cloud/pair" &&
                            config != null &&
                            (errorCode == "device_expired_or_revoked" ||
                                status == 401 && errorCode == "unauthorized") ->
                            "设备凭证已失效或被撤销（HTTP $status），请在电脑重新配对"
                        else ->
                            "服务器拒绝访问（HTTP $status），请先用手机浏览器打开中转网址，检查是否可以访问"
                    }
                    404 -> "服务器没有启用知己桥云中转"
                    409 -> if (errorCode == "upload_in_progress") {
                        "上一条密文仍在云端处理中，稍后自动重试"
                    } else {
                        "云端消息冲突，请重新同步"
                    }
                    410 -> "上一条云端消息已过期，将重新生成最新健康快照"
                    413 -> "健康快照过大，已停止上传"
                    429, 507 -> "云中转暂满，稍后自动重试"
                    in 300..399 -> "服务器重定向已被阻止，请检查电脑配对地址"
                    else -> "云中转暂时不可用（HTTP $status）"
                }
                throw CloudException(
                    category,
                    UploadRecovery.retryable(status, errorCode),
                    status,
                    errorCode
                )
            }
            val data = connection.inputStream.use { it.readLimited(256 * 1024) }
            // An empty success body becomes an empty object, not a parse error.
            return if (data.isEmpty()) JSONObject() else JSONObject(String(data))
        } catch (exception: CloudException) {
            throw exception
        } catch (_: UnknownHostException) {
            throw CloudException("无法解析中转网址，请检查手机网络，并用浏览器检查中转网址", true)
        } catch (_: SocketTimeoutException) {
            throw CloudException("连接中转服务器超时，请检查手机网络后重试", true)
        } catch (_: SSLHandshakeException) {
            throw CloudException("中转服务器证书校验失败，请用手机浏览器检查中转网址与系统时间", true)
        } catch (_: Exception) {
            throw CloudException("网络连接或云端响应异常，请检查中转网址后重试", true)
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.readLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // Checked before writing, so exactly limit bytes are accepted and one more is
            // rejected, without retry.
            if (output.size() + read > limit) throw CloudException("云端响应过大", false)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    fun renewIfNeeded(config: JSONObject): JSONObject {
        val expires = Instant.parse(config.getString("expiresAt"))
        // Renews when expiry falls within 604800 seconds (7 days) of now, including
        // already-expired configs.
        if (expires.isBefore(Instant.now().plusSeconds(7L * 24 * 3600))) {
            // The config is sent as auth and mutated in place; the same object is returned.
            val renewed = call("/api/cloud/device/renew", "POST", config, "{}".toByteArray())
            Instant.parse(renewed.getString("expiresAt"))
            config.put("expiresAt", renewed.getString("expiresAt"))
        }
        return config
    }
}
