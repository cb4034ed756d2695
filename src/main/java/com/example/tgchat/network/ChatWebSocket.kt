/*
 * Runs an end-to-end encrypted chat link over an OkHttp WebSocket, trading JSON envelopes that
 * carry friend requests, acceptances and encrypted text. Befriending is a two-step key agreement.
 * sendFriendRequest stores a fresh private key on a placeholder friend row and sends the matching
 * public key. The peer's acceptFriend derives the shared secret at once and replies with its own
 * public key. On friend_accept, completeKeyExchange combines the stored private key with that
 * reply to reach the same secret and clears the temporary key. Text is encrypted and decrypted
 * with that stored secret, and all database and crypto work runs in one supervised IO scope.
 */
package com.example.tgchat.network

import android.content.Context
import android.util.Base64
import android.util.Log
import com.example.tgchat.data.local.db.AppDatabase
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.FriendRequestEntity
import com.example.tgchat.data.local.entity.MessageEntity
import com.example.tgchat.security.CipherEngine
import com.example.tgchat.security.KeyExchange
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One instance is bound to one local username, which becomes the receiver of incoming messages and
 * the sender of outgoing ones.
 */
class ChatWebSocket(
    private val context: Context,
    private val myUsername: String
) {
    private val TAG = "ChatWebSocket"
    /**
     * A read timeout of zero disables it, so an idle long-lived socket is not closed by the client
     * while it waits for server frames.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
    
    private val gson = Gson()
    /**
     * A null value means not connected: connect sets it, the closing and failure callbacks and
     * disconnect clear it, and sendEnvelope reads it.
     */
    private var webSocket: WebSocket? = null
    
    private val cipherEngine = CipherEngine()
    private val db = AppDatabase.getDatabase(context)
    private val keyExchange = KeyExchange()
    
    // Сбой одного события (например, шифртекст не расшифровался) логируется и не гасит остальные
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Error handling event", e)
    })
    
    // Инбаунд события
    val friendRequests = MutableSharedFlow<Pair<String, String>>(replay = 1) // fromUsername to dhPubKey

    fun connect(url: String) {
        // This stops a second socket opening while one is live; once a close or failure has
        // cleared the field, connect can be called again.
        if (webSocket != null) return
        
        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket Connected")
            }

            // Only text frames are handled; binary frames fall to the listener's default, which
            // does nothing.
            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Received message: $text")
                handleIncomingEnvelope(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Clearing the field when closing starts, not when it ends, makes sendEnvelope
                // return false as soon as the server begins to close.
                this@ChatWebSocket.webSocket = null
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                this@ChatWebSocket.webSocket = null
            }
        })
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
        // New launches on a cancelled scope do not run, so after this the instance no longer sends
        // or stores anything.
        scope.cancel()
    }

    /**
     * Parsing runs on the listener thread and only database and crypto work moves to the scope.
     * Envelopes without a sender are dropped, and unknown types match no branch and do nothing.
     */
    private fun handleIncomingEnvelope(json: String) {
        try {
            // This try catches only parse errors; exceptions inside the launched block go to the
            // scope's handler instead.
            val env = gson.fromJson(json, WsEnvelope::class.java)
            val fromUsername = env.from ?: return

            scope.launch {
                when (env.type) {
                    "friend_request" -> {
                        // A missing payload or dh_pub ends just this coroutine, silently.
                        val dhPub = env.payload?.get("dh_pub")?.asString ?: return@launch
                        // The pending request, status 0, is written before the flow emits, so
                        // anything reading the table already sees it.
                        db.friendRequestDao().insertRequest(
                            FriendRequestEntity(
                                username = fromUsername,
                                nickname = fromUsername,
                                publicKey = dhPub,
                                status = 0
                            )
                        )
                        friendRequests.emit(fromUsername to dhPub)
                    }
                    "friend_accept" -> {
                        val dhPub = env.payload?.get("dh_pub")?.asString ?: return@launch
                        // This is the peer's answer to our own sendFriendRequest.
                        completeKeyExchange(fromUsername, dhPub)
                    }
                    "text" -> {
                        // Text from an unknown sender, or from a friend whose exchange has not
                        // completed and so has no shared key, is dropped.
                        val friend = db.friendDao().getFriendByUsername(fromUsername) ?: return@launch
                        val sharedAesKeyStr = friend.sharedAesKey ?: return@launch
                        val nonceB64 = env.payload?.get("nonce")?.asString ?: return@launch
                        val ciphertext = env.payload?.get("ciphertext")?.asString ?: return@launch
                        
                        val aesKey = Base64.decode(sharedAesKeyStr, Base64.NO_WRAP)
                        // If decryption throws, the scope's handler logs it and the message is not
                        // stored.
                        val plainText = cipherEngine.decrypt(ciphertext, nonceB64, aesKey)
                        
                        db.messageDao().insertMessage(
                            MessageEntity(
                                sender = fromUsername,
                                receiver = myUsername,
                                contentType = "text",
                                textContent = plainText,
                                fileLocalPath = null,
                                timestamp = env.timestamp,
                                status = 1,
                                isRead = false
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing envelope", e)
        }
    }

    // Исходящие действия
    fun sendFriendRequest(toUser: String) {
        scope.launch {
            // Each request gets a fresh key pair; only the private half is kept locally, as a
            // string.
            val keys = keyExchange.generateKeyPair()
            val myPrivKeyStr = keyExchange.privateKeyToString(keys.private)
            
            // The placeholder row has no shared key, so sendMessage ignores this user until
            // completeKeyExchange fills it. The private key lives in the database until then.
            db.friendDao().insertOrUpdateFriend(
                FriendEntity(
                    friendUsername = toUser,
                    nickname = toUser,
                    dhPublicKey = null,
                    sharedAesKey = null,
                    tempPrivateKey = myPrivKeyStr
                )
            )
            
            // The outgoing record keeps our own public key, not the peer's.
            db.friendRequestDao().insertRequest(
                FriendRequestEntity(
                    username = toUser,
                    nickname = toUser,
                    publicKey = keyExchange.publicKeyToString(keys.public),
                    status = 0,
                    isOutgoing = true
                )
            )

            val fieldsJson = JsonObject().apply {
                addProperty("dh_pub", keyExchange.publicKeyToString(keys.public))
            }
            sendEnvelope(WsEnvelope(
                type = "friend_request",
                to = toUser,
                payload = fieldsJson
            ))
        }
    }

    fun acceptFriend(opponent: String, opponentPubKeyStr: String) {
        scope.launch {
            // The requester's public key is already known here, so the secret is derived at once
            // and this side's private key is never stored.
            val keys = keyExchange.generateKeyPair()
            val sharedSecret = keyExchange.generateSharedSecret(
                keys.private, 
                keyExchange.stringToPublicKey(opponentPubKeyStr)
            )
            
            db.friendDao().insertOrUpdateFriend(
                FriendEntity(
                    friendUsername = opponent,
                    nickname = opponent,
                    dhPublicKey = opponentPubKeyStr,
                    sharedAesKey = Base64.encodeToString(sharedSecret, Base64.NO_WRAP)
                )
            )
            
            db.friendRequestDao().updateStatus(opponent, 1) // 1 = accepted

            val fieldsJson = JsonObject().apply {
                addProperty("dh_pub", keyExchange.publicKeyToString(keys.public))
            }
            sendEnvelope(WsEnvelope(
                type = "friend_accept",
                to = opponent,
                payload = fieldsJson
            ))
        }
    }

    fun rejectFriend(opponent: String) {
        scope.launch {
            db.friendRequestDao().updateStatus(opponent, 2) // 2 = rejected
        }
    }

    /**
     * When no temporary key is stored, for example if we never sent a request to this user, the
     * accept is logged and ignored.
     */
    private suspend fun completeKeyExchange(opponent: String, opponentPubKeyStr: String) {
        val friend = db.friendDao().getFriendByUsername(opponent)
        val myPrivKeyStr = friend?.tempPrivateKey ?: run {
            Log.e(TAG, "No pending private key for $opponent")
            return
        }
        
        val myPrivKey = keyExchange.stringToPrivateKey(myPrivKeyStr)
        val opponentPubKey = keyExchange.stringToPublicKey(opponentPubKeyStr)
        
        val sharedSecret = keyExchange.generateSharedSecret(myPrivKey, opponentPubKey)
        
        // This overwrites the placeholder row and nulls tempPrivateKey, so a repeated
        // friend_accept finds no key and changes nothing.
        db.friendDao().insertOrUpdateFriend(
            FriendEntity(
                friendUsername = opponent,
                nickname = opponent,
                dhPublicKey = opponentPubKeyStr,
                sharedAesKey = Base64.encodeToString(sharedSecret, Base64.NO_WRAP),
                tempPrivateKey = null // очистили временный
            )
        )
        db.friendRequestDao().updateStatus(opponent, 1) // 1 = accepted
        Log.d(TAG, "Persistent key exchange completed with $opponent")
    }

    fun sendMessage(receiver: String, text: String) {
        scope.launch {
            // Without a friend row or shared key the message is neither sent nor stored.
            val friend = db.friendDao().getFriendByUsername(receiver) ?: return@launch
            val aesKeyStr = friend.sharedAesKey ?: return@launch
            val aesKey = Base64.decode(aesKeyStr, Base64.NO_WRAP)
            
            val encrypted = cipherEngine.encrypt(text, aesKey)
            val payload = JsonObject().apply {
                addProperty("nonce", encrypted.nonce)
                addProperty("ciphertext", encrypted.ciphertext)
            }
            val env = WsEnvelope(
                type = "text",
                to = receiver,
                payload = payload
            )
            // The message is stored either way, with status 1 if OkHttp queued the frame and 0 if
            // it did not. The local copy keeps the plain text, and only the wire form is
            // encrypted.
            val sent = sendEnvelope(env)
            db.messageDao().insertMessage(
                MessageEntity(
                    sender = myUsername,
                    receiver = receiver,
                    contentType = "text",
                    textContent = text,
                    fileLocalPath = null,
                    timestamp = env.timestamp,
                    status = if (sent) 1 else 0 // 0 = не отправлено
                )
            )
        }
    }

    /**
     * OkHttp's send returns false when the socket is closing or closed or its outgoing buffer is
     * full, and the null check gives false when there is no socket. Gson omits null fields by
     * default, so an unset from is left out of the JSON.
     */
    fun sendEnvelope(env: WsEnvelope): Boolean {
        val jsonStr = gson.toJson(env)
        return webSocket?.send(jsonStr) ?: false
    }

    /**
     * This is the wire format: type selects the handler branch, and payload holds dh_pub for
     * friend messages or nonce and ciphertext for text. The timestamp defaults to the time the
     * envelope object is built.
     */
    data class WsEnvelope(
        val type: String,
        val from: String? = null,
        val to: String,
        val timestamp: Long = System.currentTimeMillis(),
        val payload: JsonObject? = null
    )
}
