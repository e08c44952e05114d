package com.ralmeza.studybuddy.account

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals strings with AES-GCM under a key held in the Android Keystore, as "iv:ciphertext" in
 * Base64.
 *
 * Where the Android Keystore can't be had (no "AndroidKeyStore" provider, as under Robolectric's
 * shadows), it seals with javax.crypto and an AES key the app keeps in memory for this process
 * instead: a blob sealed that way can't be opened after a restart, so the session then has to be
 * signed in again.
 */
class KeystoreSealer(private val alias: String = "studybuddy-session") : Sealer {

    private val key: SecretKey by lazy { runCatching { keystoreKey() }.getOrElse { appKey } }

    private fun keystoreKey(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).apply { init(spec) }.generateKey()
    }

    override fun seal(plain: String): String {
        // The cipher picks a fresh IV for every seal.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return b64(cipher.iv) + ":" + b64(sealed)
    }

    /** Null when [sealed] is not in the "iv:ciphertext" form; a blob that fails to open throws. */
    override fun open(sealed: String): String? {
        val parts = sealed.split(':')
        if (parts.size != 2) return null
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        /** The stand-in key for when there is no Android Keystore; lives as long as the process. */
        val appKey: SecretKey by lazy { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
    }
}
