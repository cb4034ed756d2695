/*
 * Acts as a single facade over the local Room database and a websocket client. Reads of friends,
 * messages, conversations, unread counts and friend requests come straight from the DAOs as Flows,
 * which emit again when their tables change. Outgoing actions such as messages, friend requests,
 * accepts and rejects go through the websocket. The username fixed at construction is the "me"
 * side of every per-user query.
 */
package com.example.tgchat.data

import android.content.Context
import com.example.tgchat.data.local.db.AppDatabase
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.FriendRequestEntity
import com.example.tgchat.data.local.entity.MessageEntity
import com.example.tgchat.network.ChatWebSocket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

class ChatRepository(context: Context, val myUsername: String) {

    /**
     * Shared process-wide database instance, so every repository reads and writes the same tables.
     */
    private val db = AppDatabase.getDatabase(context)
    private val webSocket = ChatWebSocket(context, myUsername)

    fun connectWebSocket(url: String) {
        webSocket.connect(url)
    }

    fun disconnectWebSocket() = webSocket.disconnect()

    fun getFriends(): Flow<List<FriendEntity>> = db.friendDao().getAllFriends()
    /**
     * The DAO takes (me, friend) while this method takes (friend, me); the query matches both
     * directions, so the same rows come back either way.
     */
    fun getMessages(friend: String, me: String): Flow<List<MessageEntity>> = db.messageDao().getChatHistory(me, friend)

    fun getRecentConversations(): Flow<List<MessageEntity>> = db.messageDao().getRecentConversations()

    fun getUnreadCount(): Flow<Int> = db.messageDao().getUnreadCount(myUsername)
    suspend fun markAsRead(friend: String) = db.messageDao().markAsRead(myUsername, friend)



    fun getAllFriendRequests(): Flow<List<FriendRequestEntity>> = db.friendRequestDao().getAllRequests()
    fun getUnconfirmedFriendRequestCount(): Flow<Int> {
        // 604800000 ms = 7 × 24 × 60 × 60 × 1000, i.e. seven days; the cutoff is fixed when this
        // Flow is created and does not slide while it is collected.
        val sevenDaysAgo = System.currentTimeMillis() - 604800000L
        return db.friendRequestDao().getUnconfirmedCount(sevenDaysAgo)
    }

    fun acceptFriend(username: String, pubKey: String) = webSocket.acceptFriend(username, pubKey)

    /**
     * first() takes a single snapshot of the request table. Because that query orders by timestamp
     * descending, the first incoming match is the newest one. If no incoming request from this
     * user exists, nothing is sent.
     */
    suspend fun acceptFriendRequest(username: String) {
        // The newest request this user sent me: an older one, or my own to them, holds another key.
        val request = db.friendRequestDao().getAllRequests().first().firstOrNull { it.username == username && !it.isOutgoing } ?: return
        acceptFriend(username, request.publicKey)
    }

    fun rejectFriend(username: String) = webSocket.rejectFriend(username)

    fun sendMessage(receiver: String, text: String) = webSocket.sendMessage(receiver, text)

    // 已存在共享 AES 密钥即视为好友
    suspend fun isFriend(username: String): Boolean {
        val friend = db.friendDao().getFriendByUsername(username)
        // A missing row and a row whose key is still null both give false.
        return friend?.sharedAesKey != null
    }

    suspend fun deleteConversation(friendUsername: String) = db.messageDao().deleteConversation(myUsername, friendUsername)

    suspend fun deleteFriend(friendUsername: String) {
        db.friendDao().deleteByUsername(friendUsername)
        // 级联删除：既然不是好友了，也一并清空聊天记录
        deleteConversation(friendUsername)
    }

    fun requestAddFriend(friendUsername: String) {
        webSocket.sendFriendRequest(friendUsername)
    }
    val friendRequests: SharedFlow<Pair<String, String>> = webSocket.friendRequests
}
