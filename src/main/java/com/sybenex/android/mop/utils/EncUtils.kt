/*
 * Provides static RSA helpers for Java callers. getPublicKey turns a Base64 text of an
 * X.509-encoded key into a PublicKey. encrypt uses such a key to turn a string into Base64
 * ciphertext. Checked crypto exceptions are not caught and propagate to the caller.
 */
package com.sybenex.android.mop.utils

import android.util.Base64

import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object EncUtils {
    @JvmStatic
    @Throws(
        IllegalArgumentException::class,
        BadPaddingException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        UnsupportedEncodingException::class,
        IllegalBlockSizeException::class
    )
    fun encrypt(input: String, publicKey: PublicKey): String {
        // Kotlin's toByteArray uses UTF-8. With no padding, the byte count, not the character
        // count, must fit within the key's modulus size.
        val bytes: ByteArray = input.toByteArray()
        val cipher = Cipher.getInstance("RSA/None/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // NO_PADDING drops the trailing '=' signs. Without NO_WRAP, the output still gets a line
        // break every 76 characters.
        return Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_PADDING)
    }

    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getPublicKey(publicKey: String): PublicKey = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
}
