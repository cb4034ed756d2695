/*
 * Room access for the friends table, keyed by friendUsername: a Flow of all rows, single lookups,
 * a REPLACE upsert, and key updates and deletes matched by username.
 */
package com.example.tgchat.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.tgchat.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendDao {
    @Query("SELECT * FROM friends")
    fun getAllFriends(): Flow<List<FriendEntity>>

    /**
     * Returns null when no friend has this username.
     */
    @Query("SELECT * FROM friends WHERE friendUsername = :username LIMIT 1")
    suspend fun getFriendByUsername(username: String): FriendEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateFriend(friend: FriendEntity)

    @Delete
    suspend fun deleteFriend(friend: FriendEntity)

    /**
     * For an unknown username no row matches, and the call changes nothing.
     */
    @Query("UPDATE friends SET sharedAesKey = :key WHERE friendUsername = :username")
    suspend fun updateSharedKey(username: String, key: String)

    @Query("DELETE FROM friends WHERE friendUsername = :username")
    suspend fun deleteByUsername(username: String)
}
