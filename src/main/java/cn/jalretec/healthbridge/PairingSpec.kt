/*
 * Turns a pairing link into a PairingSpec: parse splits the query into URL-decoded parts, takes
 * the four it needs, checks the fingerprint's form, then passes the origin to requireValidOrigin,
 * which can also be called on its own.
 */
package cn.jalretec.healthbridge

import java.net.URI
import java.net.URLDecoder

/**
 * What the computer's pairing link carries:
 * jalretec://pair?origin=…&channel=…&token=…&fingerprint=… where fingerprint is the lowercase hex
 * SHA-256 of the computer's public key (X.509 encoding).
 */
class PairingSpec(val origin: String, val channel: String, val token: String, val fingerprint: String?) {
    companion object {
        /**
         * URI.getHost keeps the brackets around an IPv6 literal, which is why the IPv6 loopback is
         * listed as [::1].
         */
        private val loopbackHosts = setOf("localhost", "127.0.0.1", "[::1]")

        /**
         * Throws on another scheme or host, a missing or empty part, a fingerprint that is not 64
         * lowercase hex characters, or an origin that requireValidOrigin refuses.
         */
        fun parse(raw: String): PairingSpec {
            val uri = URI(raw.trim())
            require(uri.scheme == "jalretec" && uri.rawAuthority == "pair" && uri.rawPath.isEmpty() && uri.rawFragment == null)
            // A piece without = gets an empty value, and a name given twice keeps its last value
            // because associate overwrites.
            val parts = uri.rawQuery.orEmpty().split("&").associate {
                val (name, value) = it.split("=", limit = 2).let { pair -> pair[0] to pair.getOrElse(1) { "" } }
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            fun part(name: String) = requireNotNull(parts[name]?.takeIf { it.isNotEmpty() }) { "missing $name" }
            val spec = PairingSpec(part("origin"), part("channel"), part("token"), part("fingerprint"))
            require(Regex("[0-9a-f]{64}").matches(spec.fingerprint.orEmpty()))
            requireValidOrigin(spec.origin)
            return spec
        }

        /**
         * Accepts https://host[:port] with nothing after it, and plain http only for a loopback host.
         */
        fun requireValidOrigin(origin: String) {
            val uri = URI(origin)
            require(
                uri.host != null && uri.rawUserInfo == null &&
                    origin == "${uri.scheme}://${uri.rawAuthority}" &&
                    (uri.scheme == "https" || uri.scheme == "http" && uri.host in loopbackHosts)
            ) { "中转地址无效" }
        }
    }
}
