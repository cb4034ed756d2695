/*
 * Checks that two key pairs swapped as text yield one 32-byte shared key, and that CipherEngine
 * round-trips text under that key while rejecting altered ciphertext or a different key.
 */
package com.example.tgchat.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Base64

class SecurityTest {
    private val keyExchange = KeyExchange()
    private val cipherEngine = CipherEngine()

    @Test
    fun partiesSwappingKeysAsTextAgreeOnOneKeyThatOnlyItOpens() {
        val alice = keyExchange.generateKeyPair()
        val bob = keyExchange.generateKeyPair()
        // Alice keeps her private key as text while she waits for Bob's answer.
        val alicePrivate = keyExchange.stringToPrivateKey(keyExchange.privateKeyToString(alice.private))
        val aliceKey = keyExchange.generateSharedSecret(alicePrivate, keyExchange.stringToPublicKey(keyExchange.publicKeyToString(bob.public)))
        val bobKey = keyExchange.generateSharedSecret(bob.private, keyExchange.stringToPublicKey(keyExchange.publicKeyToString(alice.public)))
        assertArrayEquals(aliceKey, bobKey)
        // A 32-byte result gives a 256-bit key.
        assertEquals(32, aliceKey.size)

        val message = cipherEngine.encrypt("你好, Bob", aliceKey)
        // Text encrypted with alice's key must decrypt with bob's, including non-ASCII characters.
        assertEquals("你好, Bob", cipherEngine.decrypt(message.ciphertext, message.nonce, bobKey))

        // Adds 1 to the first decoded ciphertext byte; decryption is expected to throw instead of
        // returning altered text.
        val bytes = Base64.getDecoder().decode(message.ciphertext).also { it[0] = (it[0] + 1).toByte() }
        val changed = Base64.getEncoder().encodeToString(bytes)
        assertThrows(Exception::class.java) { cipherEngine.decrypt(changed, message.nonce, bobKey) }
        // alice's private key paired with a stranger's public key gives a different key, which
        // must also fail to decrypt.
        val otherKey = keyExchange.generateSharedSecret(alice.private, keyExchange.generateKeyPair().public)
        assertThrows(Exception::class.java) { cipherEngine.decrypt(message.ciphertext, message.nonce, otherKey) }
    }
}
