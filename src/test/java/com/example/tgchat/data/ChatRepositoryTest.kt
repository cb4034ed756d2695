/*
 * Tests ChatRepository for user alice: rows are seeded straight through the DAOs and read back
 * through the repository's flows, and the After hook calls resetDatabase after every test. The
 * tests pin down conversation grouping, unread counting, friend deletion, which friend requests
 * count as unconfirmed, and that a send with no socket still stores the message.
 */
package com.example.tgchat.data

import androidx.test.core.app.ApplicationProvider
import com.example.tgchat.data.local.db.AppDatabase
import com.example.tgchat.eventually
import com.example.tgchat.resetDatabase
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.FriendRequestEntity
import com.example.tgchat.data.local.entity.MessageEntity
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val db = AppDatabase.getDatabase(context)
    private val repository = ChatRepository(context, "alice")

    @After
    fun tearDown() = resetDatabase()

    /**
     * Inserts one message with id 0 and text "sender@timestamp", so assertions can name a message
     * by its text; for example message("bob", "alice", 2) stores "bob@2". Messages are read unless
     * isRead is passed as false.
     */
    private fun message(sender: String, receiver: String, timestamp: Long, isRead: Boolean = true) = runBlocking {
        db.messageDao().insertMessage(MessageEntity(0, sender, receiver, "text", "$sender@$timestamp", null, timestamp, 1, isRead))
    }

    @Test
    fun conversationsUnreadAndDeletion() = runBlocking {
        message("alice", "bob", 1)
        message("bob", "alice", 2, isRead = false)
        message("alice", "carol", 3)
        message("carol", "alice", 4, isRead = false)
        // alice@5 is unread but alice sent it, so the count below is 2: bob@2 and carol@4.
        message("alice", "bob", 5, isRead = false)
        // The latest message of each conversation, whichever side sent it.
        assertEquals(listOf("alice@5", "carol@4"), repository.getRecentConversations().first().map { it.textContent })

        // Only messages to me count, and reading bob's leaves carol's unread.
        assertEquals(2, repository.getUnreadCount().first())
        // Clears bob@2, which leaves carol@4 as the only unread message.
        repository.markAsRead("bob")
        assertEquals(1, repository.getUnreadCount().first())

        db.friendDao().insertOrUpdateFriend(FriendEntity("bob", "bob", null, null, "key"))
        // Deleting bob is expected to remove his friend row and also his messages, since his
        // conversation disappears from the list.
        repository.deleteFriend("bob")
        assertEquals(null, db.friendDao().getFriendByUsername("bob"))
        assertEquals(listOf("carol@4"), repository.getRecentConversations().first().map { it.textContent })
    }

    @Test
    fun unconfirmedRequestsLeaveOutOutgoingAnsweredAndOld() = runBlocking {
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms; the Int product 691,200 is widened by the 1000L
        // factor, and frank's request is expected to be too old to count.
        val eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L
        listOf(
            FriendRequestEntity(username = "bob", nickname = "bob", publicKey = "k", status = 0),
            FriendRequestEntity(username = "carol", nickname = "carol", publicKey = "k", status = 0, isOutgoing = true),
            FriendRequestEntity(username = "dave", nickname = "dave", publicKey = "k", status = 1),
            FriendRequestEntity(username = "erin", nickname = "erin", publicKey = "k", status = 2),
            FriendRequestEntity(username = "frank", nickname = "frank", publicKey = "k", status = 0, timestamp = eightDaysAgo)
        ).forEach { db.friendRequestDao().insertRequest(it) }
        // Only bob counts: carol's request is outgoing, dave's and erin's have nonzero status, and
        // frank's is too old.
        assertEquals(1, repository.getUnconfirmedFriendRequestCount().first())
    }

    @Test
    fun messageSentWithoutConnectionIsStoredUnsent() = runBlocking {
        db.friendDao().insertOrUpdateFriend(FriendEntity("bob", "bob", dhPublicKey = null, sharedAesKey = Base64.getEncoder().encodeToString(ByteArray(32))))
        repository.sendMessage("bob", "hi")
        // No websocket is connected, yet the message must still reach storage with status 0; the
        // block yields null until exactly one message exists for the pair.
        assertEquals(0, eventually { runBlocking { repository.getMessages("bob", "alice").first().singleOrNull() } }.status)
    }
}
