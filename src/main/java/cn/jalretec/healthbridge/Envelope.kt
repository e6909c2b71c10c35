/*
 * Builds encrypted payloads for a computer's RSA public key supplied as a JWK. publicKey parses
 * the JWK and checks it, and both verifyFingerprint and encrypt call it. frame puts a
 * length-prefixed metadata header in front of the raw bytes. encrypt seals that frame under a new
 * AES-GCM key and wraps the key with RSA-OAEP. No state is kept between calls.
 */
package cn.jalretec.healthbridge

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object Envelope {
    /**
     * cipher is the GCM output with its 16-byte tag appended by doFinal; iv and wrappedKey are
     * standard Base64.
     */
    class Encrypted(val cipher: ByteArray, val iv: String, val wrappedKey: String)

    /**
     * Lowercase hex, two digits per byte, so a SHA-256 digest gives 64 characters.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    fun publicKey(jwk: JSONObject): RSAPublicKey {
        require(jwk.getString("kty") == "RSA" && !jwk.has("d")) { "电脑公钥格式不正确" }
        // The signum of 1 reads the decoded bytes as unsigned, so a first byte of 0x80 or more
        // still gives a positive modulus.
        val modulus = BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("n")))
        val exponent = BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("e")))
        // A bitLength of exactly 2048 rejects both shorter keys and moduli with leading zero bytes
        // that fall below 2048 bits.
        require(modulus.bitLength() == 2048 && exponent == BigInteger.valueOf(65537)) { "电脑公钥不符合协议" }
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent)) as RSAPublicKey
    }

    fun verifyFingerprint(jwk: JSONObject, expected: String?) {
        // Compares the hex text's bytes with MessageDigest.isEqual; a null expected value, or any
        // failed publicKey check, ends in IllegalArgumentException.
        require(expected != null && MessageDigest.isEqual(sha256(publicKey(jwk).encoded).toByteArray(), expected.toByteArray())) {
            "电脑公钥指纹未通过验证，请更新电脑端并重新扫码"
        }
    }

    // Layout: 4-byte metadata length, metadata JSON (UTF-8), raw payload.
    fun frame(metadata: JSONObject, raw: ByteArray): ByteArray {
        val header = metadata.toString().toByteArray()
        // The header must be 1 to 65536 bytes and raw at most 10 MiB; e.g. a 200-byte header and
        // 1000 raw bytes make a 1204-byte frame, with a big-endian length.
        require(header.size in 1..65536 && raw.size <= 10 * 1024 * 1024) { "健康快照过大" }
        return ByteBuffer.allocate(4 + header.size + raw.size).putInt(header.size).put(header).put(raw).array()
    }

    // Encrypts the frame with a fresh AES-GCM key and wraps that key with RSA-OAEP.
    fun encrypt(jwk: JSONObject, metadata: JSONObject, raw: ByteArray): Encrypted {
        // A 32-byte key selects AES-256; both the key and the 12-byte IV are new on every call.
        val contentKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        try {
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, iv))
            val cipher = gcm.doFinal(frame(metadata, raw))
            val oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // The explicit spec makes MGF1 use SHA-256 as well, instead of the provider's default.
            oaep.init(Cipher.ENCRYPT_MODE, publicKey(jwk), OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            return Encrypted(cipher, Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(oaep.doFinal(contentKey)))
        } finally {
            // Runs even when frame or publicKey throws, so the plain content key is zeroed on
            // every path.
            contentKey.fill(0)
        }
    }
}
