/*
 * One row per friend request, incoming or outgoing, with its status code and local creation time.
 */
package com.example.tgchat.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friend_requests")
data class FriendRequestEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val username: String,
    val nickname: String,
    val publicKey: String, // 对方/对发起人的公钥
    val status: Int,
    val isOutgoing: Boolean = false, // true 代表我主动发出的请求，false 代表别人发来的请求
    val timestamp: Long = System.currentTimeMillis() // 请求发生的本地时间戳
)
