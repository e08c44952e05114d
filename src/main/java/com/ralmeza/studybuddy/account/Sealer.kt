/*
 * Declares how strings are encrypted for storage and recovered. seal turns plain text into a
 * sealed string; open reverses it, may return null, and declares the key store, cipher and I/O
 * exceptions an implementation may throw.
 */
package com.ralmeza.studybuddy.account

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Cifra e decifra stringhe a riposo. */
interface Sealer {
    /**
     * Unlike open, this declares no checked exceptions, so Java callers need not catch anything
     * here.
     */
    fun seal(plain: String): String

    /**
     * Kotlin does not check exceptions, so this list only makes Java callers of open handle them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Callers must handle a null result as well as the listed exceptions.
     */
    fun open(sealed: String): String?
}
