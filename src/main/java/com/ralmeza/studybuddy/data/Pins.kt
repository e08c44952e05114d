/*
 * Hashes a PIN with PBKDF2-HMAC-SHA256 under a fresh random 16-byte salt, keeping salt and hash as
 * Base64 text in a HashedSecret. Verification decodes that salt, derives again with the same
 * settings, and compares the resulting strings' bytes with MessageDigest.isEqual.
 */
package com.ralmeza.studybuddy.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Pins {
    private const val BITS = 256
    private const val ITERATIONS = 10_000

    fun create(pin: String): HashedSecret {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return HashedSecret(
            salt = Base64.getEncoder().encodeToString(salt),
            hash = derive(pin, salt),
        )
    }

    fun verify(pin: String, stored: HashedSecret): Boolean {
        val salt = Base64.getMimeDecoder().decode(stored.salt)
        return MessageDigest.isEqual(
            derive(pin, salt).toByteArray(),
            stored.hash.toByteArray(),
        )
    }

    internal fun derive(pin: String, salt: ByteArray): String {
        // Gives a 256-bit, 32-byte key, which encodes to a 44-character Base64 string; changing
        // BITS or ITERATIONS breaks verification of existing hashes.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, BITS)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        return Base64.getEncoder().encodeToString(key.encoded)
    }
}
