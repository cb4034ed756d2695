package com.example.tgchat.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.tgchat.data.local.entity.FriendRequestEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendRequestDao {

    @Query("SELECT * FROM friend_requests ORDER BY timestamp DESC")
    fun getAllRequests(): Flow<List<FriendRequestEntity>>
    /**
     * No ORDER BY, so when several rows share this username, which one comes back is not fixed by
     * the query.
     */
    @Query("SELECT * FROM friend_requests WHERE username = :username LIMIT 1")
    suspend fun getRequestByUsername(username: String): FriendRequestEntity?

    // 统计截止时间之后、他人发来的、状态仍为待确认的请求数量
    @Query("SELECT COUNT(*) FROM friend_requests WHERE status = 0 AND isOutgoing = 0 AND timestamp > :cutoff")
    fun getUnconfirmedCount(cutoff: Long): Flow<Int>

    /**
     * Sets the status on every row for this username, both incoming and outgoing.
     */
    @Query("UPDATE friend_requests SET status = :status WHERE username = :username")
    suspend fun updateStatus(username: String, status: Int)

    // REPLACE 策略：冲突时直接覆盖旧记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRequest(request: FriendRequestEntity)
}
