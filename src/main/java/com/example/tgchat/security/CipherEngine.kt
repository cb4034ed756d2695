package com.example.tgchat.security

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with a fresh random 12-byte nonce per message; nonce and ciphertext travel as Base64.
 */
class CipherEngine {
    data class EncryptedMessage(val nonce: String, val ciphertext: String)

    private val random = SecureRandom()

    fun encrypt(text: String, key: ByteArray): EncryptedMessage {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(text.toByteArray(Charsets.UTF_8))
        return EncryptedMessage(Base64.getEncoder().encodeToString(nonce), Base64.getEncoder().encodeToString(ciphertext))
    }

    // 密文被改动或密钥不对时，GCM 校验失败并抛出异常
    fun decrypt(ciphertext: String, nonce: String, key: ByteArray): String {
        val cipher = cipher(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(nonce))
        return String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
}
