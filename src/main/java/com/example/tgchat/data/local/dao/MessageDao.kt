/*
 * Room access for messages between two users. Queries match a pair in both directions, so one
 * conversation covers A→B and B→A. For recent conversations, a row is kept when its timestamp
 * equals the latest timestamp of its pair. For example, A→B at 5 and B→A at 9 return only the 9
 * row, and two rows both at 9 both come back.
 */
package com.example.tgchat.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.tgchat.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    // IGNORE：检测到冲突（比如主键相同）时只保留第一条，返回 -1，不再重复显示
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: MessageEntity): Long

    /**
     * Oldest first, so new messages append at the end of the list.
     */
    @Query("SELECT * FROM messages WHERE (sender = :myUsername AND receiver = :friendUsername) OR (sender = :friendUsername AND receiver = :myUsername) ORDER BY timestamp ASC")
    fun getChatHistory(myUsername: String, friendUsername: String): Flow<List<MessageEntity>>

    // 每个会话只取最新的一条消息
    @Query("SELECT * FROM messages AS m WHERE timestamp = (SELECT MAX(timestamp) FROM messages WHERE (sender = m.sender AND receiver = m.receiver) OR (sender = m.receiver AND receiver = m.sender)) ORDER BY timestamp DESC")
    fun getRecentConversations(): Flow<List<MessageEntity>>

    // 未读消息相关查询
    @Query("SELECT COUNT(*) FROM messages WHERE receiver = :myUsername AND isRead = 0")
    fun getUnreadCount(myUsername: String): Flow<Int>

    /**
     * Only messages the friend sent to me are marked; the isRead = 0 filter leaves rows that are
     * already read untouched.
     */
    @Query("UPDATE messages SET isRead = 1 WHERE receiver = :myUsername AND sender = :friendUsername AND isRead = 0")
    suspend fun markAsRead(myUsername: String, friendUsername: String)

    @Query("UPDATE messages SET status = :status WHERE msgId = :msgId")
    suspend fun updateMessageStatus(msgId: Long, status: Int)

    /**
     * Removes both directions of the conversation between the two users.
     */
    @Query("DELETE FROM messages WHERE (sender = :myUsername AND receiver = :friendUsername) OR (sender = :friendUsername AND receiver = :myUsername)")
    suspend fun deleteConversation(myUsername: String, friendUsername: String)
}
