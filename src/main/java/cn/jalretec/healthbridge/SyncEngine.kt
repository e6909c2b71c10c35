/*
 * Serializes pairing changes, health uploads and status checks behind one mutex, and keeps at most
 * one encrypted snapshot queued on disk as a metadata JSON file plus a separate ciphertext file.
 * run renews the config and refreshes delivery state, then retries any queued envelope. It then
 * reads a new snapshot, skips it when its hash matches the last sent one, and otherwise encrypts,
 * persists and sends it. sendPending uploads the queued bytes with their id, iv and wrapped key as
 * headers, records hash, message id and timestamps in SecureStore, and then clears the queue.
 */
package cn.jalretec.healthbridge

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object SyncEngine {
    /**
     * Held by replacePairing, forget, run and checkDelivery, so these four never interleave their
     * work on the queue files or the store.
     */
    private val lock = Mutex()
    private fun pending(context: Context) = File(context.filesDir, "pending_envelope.json")
    private fun ciphertext(context: Context) = File(context.filesDir, "pending_envelope.bin")

    /**
     * Also removes the .tmp leftovers that atomicWrite can leave behind. Deleting a missing file
     * just returns false, so this is harmless on an empty queue.
     */
    fun clearQueue(context: Context) {
        pending(context).delete()
        ciphertext(context).delete()
        File(context.filesDir, "pending_envelope.json.tmp").delete()
        File(context.filesDir, "pending_envelope.bin.tmp").delete()
    }

    // The detached ciphertext queue is always removed before the new identity is written.
    suspend fun replacePairing(context: Context, config: JSONObject): SecureStore = lock.withLock {
        clearQueue(context)
        SecureStore(context).apply {
            forget()
            saveConfig(config)
        }
    }

    suspend fun forget(context: Context) = lock.withLock {
        clearQueue(context)
        SecureStore(context).forget()
    }

  suspend fun run(context: Context, requireBackground: Boolean) = lock.withLock {
    withContext(Dispatchers.IO) {
        val store = SecureStore(context)
        // Background runs stop here when automatic sync is disabled; foreground runs ignore the
        // flag.
        if (requireBackground && !store.enabled) throw HealthUnavailable("自动同步已暂停")
        val starting = store.config() ?: throw HealthUnavailable("请先扫描电脑配对码")
        val api = CloudApi(starting.getString("origin"))
        // The config may come back renewed, and it is saved before any upload so that later calls
        // use the current credentials.
        val config = api.renewIfNeeded(starting)
        store.saveConfig(config)
        // This can clear lastHash when the last message expired, which forces the snapshot below
        // to be resent even if it is unchanged.
        refreshDelivery(api, config, store)
        // enabled is read again after each network step, so a background run that finds sync
        // disabled stops before doing more work.
        if (requireBackground && !store.enabled) return@withContext
        val existingOutcome = if (pending(context).exists()) {
            // An envelope left queued by an earlier run is sent first. Its outcome decides whether
            // the status texts below may overwrite what sendPending wrote.
            sendPending(context, api, config, store, allowDisabled = !requireBackground)
        } else null
        if (requireBackground && !store.enabled) return@withContext
        val health = HealthReader(context).snapshot(requireBackground) ?: run {
            if (existingOutcome != SendOutcome.QUEUED && existingOutcome != SendOutcome.DELIVERED) {
                store.lastStatus = "未发现已授权的 Oura 数据。请在 Oura 设置→数据共享→Health Connect 开启分享，并先同步戒指。"
            }
            return@withContext
        }
        val hash = Envelope.sha256(health)
        // lastHash is set only after a successful send and cleared on expiry, so unchanged data is
        // neither re-encrypted nor queued again.
        if (hash == store.lastHash) {
            if (existingOutcome != SendOutcome.QUEUED && existingOutcome != SendOutcome.DELIVERED) {
                store.lastStatus = "已检查，Oura 数据没有变化；${deliverySummary(api, config, store)}"
            }
            return@withContext
        }
        val metadata = JSONObject()
            .put("version", 1)
            .put("kind", "file")
            .put("name", "health-connect-oura.json")
            .put("type", "application/json")
            .put("source", "oura")
            .put("notes", "Android后台健康快照，仅Oura来源")
            .put("deviceName", config.optString("deviceName", "Android手机"))
        val sealed = Envelope.encrypt(config.getJSONObject("publicKey"), metadata, health)
        val metadataPending = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("iv", sealed.iv)
            .put("wrappedKey", sealed.wrappedKey)
            .put("hash", hash)
            .put("channel", config.getString("channelId"))
        // The ciphertext is written before the metadata, because the queue is detected by the
        // metadata file alone. A crash between the two writes therefore leaves no metadata
        // pointing at missing bytes.
        atomicWrite(ciphertext(context), sealed.cipher)
        atomicWrite(pending(context), metadataPending.toString().toByteArray(Charsets.UTF_8))
        // When a background run is disabled by now, the envelope stays queued and a later run
        // sends it.
        if (store.enabled || !requireBackground) sendPending(context, api, config, store, allowDisabled = !requireBackground)
    }
  }

    /**
     * Writes to a .tmp sibling, fsyncs it, then renames it over the target, so readers see either
     * the old file or the complete new one. check throws if the rename fails.
     */
    private fun atomicWrite(file: File, bytes: ByteArray) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { it.write(bytes); it.fd.sync() }
        check(tmp.renameTo(file))
    }

    private enum class SendOutcome { QUEUED, DELIVERED, EXPIRED, NOT_SENT }

    private fun sendPending(context: Context, api: CloudApi, config: JSONObject, store: SecureStore, allowDisabled: Boolean = false): SendOutcome {
        if (!store.enabled && !allowDisabled) return SendOutcome.NOT_SENT
        val metadata = JSONObject(pending(context).readText())
        // An envelope sealed for a different channel is dropped rather than uploaded, and the run
        // fails.
        if (metadata.getString("channel") != config.getString("channelId")) {
            clearQueue(context)
            throw HealthUnavailable("接收电脑已经改变，请再次同步")
        }
        val cipherBytes = ciphertext(context).readBytes()
        val response = try {
            api.call(
                "/api/cloud/upload",
                "POST",
                config,
                cipherBytes,
                mapOf(
                    "Content-Type" to "application/octet-stream",
                    "x-message-id" to metadata.getString("id"),
                    "x-iv" to metadata.getString("iv"),
                    "x-wrapped-key" to metadata.getString("wrappedKey")
                )
            )
        } catch (error: CloudException) {
            // An expired upload clears lastHash, so the next run re-encrypts the current snapshot
            // even if it is unchanged.
            if (UploadRecovery.discardExpired(error.httpStatus, error.errorCode)) {
                store.lastHash = ""
                clearQueue(context)
                store.lastStatus = "过期密文已清除，将重新生成最新健康快照。"
                return SendOutcome.EXPIRED
            }
            throw error
        }
        val delivered = UploadRecovery.confirmedDelivered(response.optString("status"), response.optString("deliveredAt"))
        // Only a "pending" status or a confirmed delivery is accepted. Anything else throws and
        // leaves the queue in place for a retry.
        if (response.optString("status") != "pending" && !delivered) {
            throw CloudException("云端未确认消息状态，稍后重试", true)
        }
        store.lastHash = metadata.getString("hash")
        store.lastMessage = metadata.getString("id")
        // Falls back to the local time when the server sends no queuedAt.
        store.lastQueued = response.optString("queuedAt", Instant.now().toString())
        if (delivered) store.lastDelivered = response.getString("deliveredAt")
        clearQueue(context)
        val summary = deliverySummary(api, config, store)
        store.lastStatus = (if (delivered) "电脑已收到并保存这条健康快照。" else "密文已进入云中转，等待电脑接收。") + summary
        return if (delivered) SendOutcome.DELIVERED else SendOutcome.QUEUED
    }

    private fun refreshDelivery(api: CloudApi, config: JSONObject, store: SecureStore): JSONObject {
        val status = api.call("/api/cloud/mobile/status", config = config)
        val messages = status.optJSONArray("messages")
        // A placeholder value kept in lastDelivered counts as no delivery yet, so any real
        // timestamp replaces it.
        var newestDelivery = store.lastDelivered.takeIf { it != "尚无" }.orEmpty()
        if (messages != null) {
            for (index in 0 until messages.length()) {
                val message = messages.getJSONObject(index)
                if (message.optString("id") == store.lastMessage && message.optString("status") == "expired") {
                    store.lastHash = ""
                }
                if (message.optString("status") == "delivered") {
                    val deliveredAt = message.optString("deliveredAt")
                    // Timestamps are compared as strings, so this picks the newest only when all
                    // share one sortable format, such as ISO-8601 in UTC.
                    if (deliveredAt > newestDelivery) newestDelivery = deliveredAt
                }
            }
        }
        if (newestDelivery.isNotEmpty()) store.lastDelivered = newestDelivery
        return status
    }

    /**
     * A failed status query yields fallback text instead of throwing, so a send that already
     * succeeded is not reported as failed.
     */
    private fun deliverySummary(api: CloudApi, config: JSONObject, store: SecureStore) = try {
        val status = refreshDelivery(api, config, store)
        val pendingCount = status.optInt("pendingCount", 0)
        if (pendingCount > 0) "云端待收 ${pendingCount} 条。电脑开机且接收程序运行后会接收。"
        else "云端暂无待收消息。"
    } catch (_: Exception) {
        "收件状态暂时无法查询。"
    }

    /**
     * Takes the same lock as run, so the summary never reflects a half-finished upload.
     */
    suspend fun checkDelivery(context: Context) = lock.withLock {
        withContext(Dispatchers.IO) {
            val store = SecureStore(context)
            val config = store.config() ?: throw HealthUnavailable("请先配对电脑")
            val api = CloudApi(config.getString("origin"))
            store.lastStatus = deliverySummary(api, config, store)
        }
    }
}
