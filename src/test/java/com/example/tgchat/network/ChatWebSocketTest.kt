/*
 * Runs whole friend and messaging exchanges between alice's repository and friends played by the
 * test through TestServer. The server hands the test each frame alice sends (next) and injects
 * frames as if a friend sent them (push), while the test uses KeyExchange and CipherEngine
 * directly to act as the other party. Each test checks that both sides derive the same shared key,
 * that alice stores it Base64-encoded, and that request statuses and message history end up as
 * expected.
 */
package com.example.tgchat.network

import android.util.Base64
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import com.example.tgchat.TestServer
import com.example.tgchat.data.ChatRepository
import com.example.tgchat.data.local.db.AppDatabase
import com.example.tgchat.eventually
import com.example.tgchat.security.CipherEngine
import com.example.tgchat.security.KeyExchange
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Alice runs the app; the test plays her friends behind the server. */
@RunWith(RobolectricTestRunner::class)
class ChatWebSocketTest {
    private val server = TestServer()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val db = AppDatabase.getDatabase(context)
    private val keyExchange = KeyExchange()
    private val cipherEngine = CipherEngine()
    /**
     * Connecting here and waiting until server.socket is set means each test starts only after the
     * server holds alice's socket.
     */
    private val alice = ChatRepository(context, "alice").apply {
        connectWebSocket("${ApiService.SERVER_URL}/ws?token=t")
        eventually<Any> { server.socket }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns the stored Base64 shared key, or null when there is no friend row or no key.
     */
    private fun friendKey(name: String) = runBlocking { db.friendDao().getFriendByUsername(name)?.sharedAesKey }

    @Test
    fun requestAcceptanceAndMessagesBothWays() = runBlocking {
        alice.requestAddFriend("bob")
        val request = server.next()
        assertEquals("friend_request" to "bob", request["type"].asString to request["to"].asString)
        val bob = keyExchange.generateKeyPair()
        // Playing bob: his private key combined with the dh_pub from alice's request gives the key
        // alice should derive once bob accepts.
        val key = keyExchange.generateSharedSecret(bob.private, keyExchange.stringToPublicKey(request["payload"].asJsonObject["dh_pub"].asString))
        server.push("friend_accept", "bob", "dh_pub" to keyExchange.publicKeyToString(bob.public))
        // alice must encode her key with Base64 NO_WRAP for the two strings to match.
        assertEquals(Base64.encodeToString(key, Base64.NO_WRAP), eventually { friendKey("bob") })
        eventually { runBlocking { alice.getAllFriendRequests().first().single().status == 1 } }

        alice.sendMessage("bob", "你好 bob")
        val text = server.next()
        // The frame must carry only ciphertext and never the plaintext.
        assertFalse(text.toString().contains("你好"))
        val payload = text["payload"].asJsonObject
        assertEquals("你好 bob", cipherEngine.decrypt(payload["ciphertext"].asString, payload["nonce"].asString, key))

        // A text that fails to decrypt is dropped and logged, and the next one still arrives.
        val forged = cipherEngine.encrypt("?", ByteArray(32))
        server.push("text", "bob", "nonce" to forged.nonce, "ciphertext" to forged.ciphertext)
        eventually { ShadowLog.getLogsForTag("ChatWebSocket").any { it.type == Log.ERROR } }
        val reply = cipherEngine.encrypt("hi alice", key)
        server.push("text", "bob", "nonce" to reply.nonce, "ciphertext" to reply.ciphertext)
        // Waits until exactly two messages exist, so the forged text must not have been stored;
        // alice's own message is read and bob's reply arrives unread.
        val history = eventually { runBlocking { alice.getMessages("bob", "alice").first().takeIf { it.size == 2 } } }
        assertEquals(listOf("你好 bob" to true, "hi alice" to false), history.map { it.textContent to it.isRead })
    }

    @Test
    fun incomingRequestsAcceptedOrRejected() = runBlocking {
        // Carol asked before; accepting takes her newest request's key.
        server.push("friend_request", "carol", "dh_pub" to keyExchange.publicKeyToString(keyExchange.generateKeyPair().public))
        eventually { runBlocking { alice.getUnconfirmedFriendRequestCount().first() == 1 } }
        val carol = keyExchange.generateKeyPair()
        server.push("friend_request", "carol", "dh_pub" to keyExchange.publicKeyToString(carol.public))
        server.push("friend_request", "dave", "dh_pub" to keyExchange.publicKeyToString(keyExchange.generateKeyPair().public))
        // A count of 3 means carol's two requests are counted separately, plus dave's.
        eventually { runBlocking { alice.getUnconfirmedFriendRequestCount().first() == 3 } }

        alice.acceptFriendRequest("carol")
        alice.rejectFriend("dave")
        val accept = server.next()
        assertEquals("friend_accept" to "carol", accept["type"].asString to accept["to"].asString)
        // The key must match carol's second key pair, which shows that accepting used her newest
        // request.
        val key = keyExchange.generateSharedSecret(carol.private, keyExchange.stringToPublicKey(accept["payload"].asJsonObject["dh_pub"].asString))
        assertEquals(Base64.encodeToString(key, Base64.NO_WRAP), eventually { friendKey("carol") })
        // associate keeps the last row for each username, so carol's last listed row must have
        // status 1; dave's rejection sets status 2.
        eventually { runBlocking { alice.getAllFriendRequests().first().associate { it.username to it.status } == mapOf("carol" to 1, "dave" to 2) } }
        // A rejected sender gets no friend key.
        assertEquals(null, friendKey("dave"))
    }
}
