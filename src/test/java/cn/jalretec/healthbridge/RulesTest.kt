/*
 * Plain JUnit tests of the app's pure rules: sleep arithmetic and day ranges, the envelope's
 * framing, key checks and encryption, which upload failures are retried or discarded, and pairing
 * link parsing. jwk and rsaKeys produce the RSA public key in JWK form that Envelope and the sync
 * tests take.
 */
package cn.jalretec.healthbridge

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

fun jwk(key: RSAPublicKey): JSONObject {
    // toByteArray is two's complement, so a 2048-bit modulus, whose top bit is always set, comes
    // out as 257 bytes with a leading zero; Envelope.publicKey must accept that.
    fun encode(value: BigInteger) = Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray())
    return JSONObject().put("kty", "RSA").put("n", encode(key.modulus)).put("e", encode(key.publicExponent))
}

/**
 * A fresh key pair on every call, 2048 bits unless another size is given.
 */
fun rsaKeys(bits: Int = 2048) = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

class HealthMathTest {
    // A fixed UTC midnight, so hour offsets map to exact instants.
    private val midnight = Instant.parse("2026-01-01T00:00:00Z")
    private fun span(from: Double, to: Double) = at(from) to at(to)
    private fun at(hours: Double) = midnight.plusSeconds((hours * 3600).toLong())

    @Test
    fun aCoverageGapMakesSleepUnknown() {
        // The third list, 0–4 and 4.5–8, leaves a half-hour hole in the 0–8 window, so the result
        // is null even though 0–4 was asleep; an empty list is null too.
        val gap = SleepWindow(at(0.0), at(8.0), listOf(span(0.0, 4.0), span(4.5, 8.0)), listOf(span(0.0, 4.0)))
        assertNull(completeSleepHours(listOf(gap)))
        assertNull(completeSleepHours(emptyList()))
    }

    @Test
    fun asleepSpansAreClippedToTheirSessionAndOverlapsCountOnce() {
        val window = SleepWindow(at(0.0), at(8.0), listOf(span(0.0, 8.0)), listOf(span(-1.0, 3.0), span(2.0, 5.0), span(7.0, 9.0)))
        // -1–3, 2–5 and 7–9 clip to 0–3, 2–5 and 7–8; their union, 0–5 plus 7–8, is 6 hours.
        assertEquals(6.0, completeSleepHours(listOf(window))!!, 1e-9)
    }

    @Test
    fun calendarDayRangeClipsToNow() {
        val zone = ZoneId.of("Asia/Shanghai")
        val now = Instant.parse("2026-01-01T04:00:00Z")
        // Shanghai is UTC+8, so 1 Jan there starts at 31 Dec 16:00Z; the range ends at now when
        // now is earlier, and at the next local midnight, 1 Jan 16:00Z, when now is Instant.MAX.
        assertEquals(Instant.parse("2025-12-31T16:00:00Z") to now, calendarDayRange(LocalDate.of(2026, 1, 1), zone, now))
        assertEquals(Instant.parse("2026-01-01T16:00:00Z"), calendarDayRange(LocalDate.of(2026, 1, 1), zone, Instant.MAX).second)
    }
}

class EnvelopeTest {
    private val keys = rsaKeys()
    private val key = jwk(keys.public as RSAPublicKey)

    @Test
    fun frameIsBigEndianLengthMetadataThenPayloadWithinLimits() {
        val frame = Envelope.frame(JSONObject().put("a", "b"), ByteArray(100) { 7 })
        // {"a":"b"} is 9 bytes, so 4 length bytes + 9 + 100 payload = 113.
        assertEquals(4 + 9 + 100, frame.size)
        assertEquals(9, ByteBuffer.wrap(frame).int)
        assertEquals("{\"a\":\"b\"}", String(frame, 4, 9))
        // A payload one byte past 10 MiB and metadata of 65544 bytes must both be refused.
        assertThrows(IllegalArgumentException::class.java) { Envelope.frame(JSONObject(), ByteArray(10 * 1024 * 1024 + 1)) }
        assertThrows(IllegalArgumentException::class.java) { Envelope.frame(JSONObject().put("a", "b".repeat(65536)), ByteArray(0)) }
    }

    @Test
    fun onlyA2048BitPublicKeyWithExponent65537IsTaken() {
        assertEquals(keys.public, Envelope.publicKey(key))
        // Refused: a 1024-bit modulus, a different exponent, an added d member, and kty EC.
        listOf(
            jwk(rsaKeys(1024).public as RSAPublicKey),
            JSONObject(key.toString()).put("e", "Aw"),
            JSONObject(key.toString()).put("d", "AQ"),
            JSONObject(key.toString()).put("kty", "EC"),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { Envelope.publicKey(it) } }
    }

    @Test
    fun fingerprintMustMatchExactly() {
        val fingerprint = Envelope.sha256(keys.public.encoded)
        Envelope.verifyFingerprint(key, fingerprint)
        // Uppercase hex, a wrong digest and null are all refused: the match must be exact.
        listOf(fingerprint.uppercase(), "0".repeat(64), null).forEach {
            assertThrows(IllegalArgumentException::class.java) { Envelope.verifyFingerprint(key, it) }
        }
    }

    @Test
    fun thePrivateKeyUnwrapsAndDecryptsTheFrame() {
        val metadata = JSONObject().put("name", "health-connect-oura.json")
        val sealed = Envelope.encrypt(key, metadata, "snapshot".toByteArray())
        // RSA-OAEP with SHA-256 for both the digest and MGF1 recovers the AES key, then AES-GCM
        // with a 128-bit tag and the sent IV recovers the plaintext.
        val oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        oaep.init(Cipher.DECRYPT_MODE, keys.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(oaep.doFinal(Base64.getDecoder().decode(sealed.wrappedKey)), "AES"),
            GCMParameterSpec(128, Base64.getDecoder().decode(sealed.iv)))
        // The plaintext must be exactly the frame of metadata and snapshot.
        assertArrayEquals(Envelope.frame(metadata, "snapshot".toByteArray()), gcm.doFinal(sealed.cipher))
    }
}

class UploadRecoveryTest {
    @Test
    fun retriesTimeoutsBusyServerErrorsAndAnUploadInProgress() {
        // 408, 429, 500, 503, and 409 with upload_in_progress are all retried.
        listOf(408 to null, 429 to null, 500 to null, 503 to null, 409 to "upload_in_progress").forEach { assertTrue(UploadRecovery.retryable(it.first, it.second)) }
        // A bare 409, a 404, 410 with message_expired and 413 are not.
        listOf(409 to null, 404 to null, 410 to "message_expired", 413 to null).forEach { assertFalse(UploadRecovery.retryable(it.first, it.second)) }
    }

    @Test
    fun discardsOnlyAnExpiredMessage() {
        // Only 410 together with message_expired discards; either one alone does not.
        assertTrue(UploadRecovery.discardExpired(410, "message_expired"))
        assertFalse(UploadRecovery.discardExpired(410, null))
        assertFalse(UploadRecovery.discardExpired(null, "message_expired"))
    }

    @Test
    fun deliveryCountsOnlyWithAnInstant() {
        // The time must parse as an instant and the status must be delivered; yesterday fails the
        // first, pending the second.
        assertTrue(UploadRecovery.confirmedDelivered("delivered", "2026-01-01T00:00:00Z"))
        assertFalse(UploadRecovery.confirmedDelivered("delivered", "yesterday"))
        assertFalse(UploadRecovery.confirmedDelivered("pending", "2026-01-01T00:00:00Z"))
    }
}

class PairingSpecTest {
    private val fingerprint = "ab".repeat(32)
    private val link = "jalretec://pair?origin=https%3A%2F%2Frelay.example%3A8443&channel=c1&token=t1&fingerprint=$fingerprint"

    @Test
    fun parseReadsTheLinkAndRefusesAnythingElse() {
        val spec = PairingSpec.parse(link)
        assertEquals(listOf("https://relay.example:8443", "c1", "t1", fingerprint), listOf(spec.origin, spec.channel, spec.token, spec.fingerprint))
        // Each variant breaks one rule: scheme, authority, missing fingerprint, empty token,
        // uppercase or 62-character fingerprint, plain http off loopback.
        listOf(
            link.replace("jalretec://pair", "https://pair"),
            link.replace("jalretec://pair", "jalretec://unpair"),
            link.substringBefore("&fingerprint"),
            link.replace("token=t1", "token="),
            link.replace(fingerprint, fingerprint.uppercase()),
            link.replace(fingerprint, fingerprint.drop(2)),
            link.replace("https%3A%2F%2Frelay.example%3A8443", "http%3A%2F%2Frelay.example"),
        ).forEach { assertThrows(it, Exception::class.java) { PairingSpec.parse(it) } }
    }

    @Test
    fun originIsHttpsHostAndPortOrPlainHttpOnLoopback() {
        // A port is optional, and plain http passes only on the three loopback hosts.
        listOf("https://relay.example", "https://relay.example:8443", "http://127.0.0.1:8787", "http://localhost:1", "http://[::1]:2")
            .forEach { PairingSpec.requireValidOrigin(it) }
        // A trailing slash, path, query, fragment, user info, another scheme or a bare host
        // without a scheme are all refused.
        listOf(
            "http://relay.example", "https://relay.example/", "https://relay.example/api", "https://relay.example?x=1",
            "https://relay.example#f", "https://user@relay.example", "ftp://relay.example", "relay.example",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { PairingSpec.requireValidOrigin(it) } }
    }
}
