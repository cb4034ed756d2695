package com.example.tgchat.security

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

/**
 * ECDH on P-256. Keys travel as Base64 of their standard encodings (X.509 public, PKCS#8 private).
 */
class KeyExchange {
    private val keyFactory = KeyFactory.getInstance("EC")

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun publicKeyToString(key: PublicKey): String = Base64.getEncoder().encodeToString(key.encoded)

    fun privateKeyToString(key: PrivateKey): String = Base64.getEncoder().encodeToString(key.encoded)

    fun stringToPublicKey(text: String): PublicKey =
        keyFactory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text)))

    fun stringToPrivateKey(text: String): PrivateKey =
        keyFactory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)))

    // 协商结果取 SHA-256，正好是 AES-256 密钥的长度
    fun generateSharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
    }
}
