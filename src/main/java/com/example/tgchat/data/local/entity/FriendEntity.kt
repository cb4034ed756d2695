/*
 * One row per friend, keyed by username, holding display fields and key material for that friend.
 */
package com.example.tgchat.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friends")
data class FriendEntity(
    @PrimaryKey val friendUsername: String,
    val nickname: String,
    val avatar: String? = null,
    // 该好友的 DH 公钥
    val dhPublicKey: String?,
    val sharedAesKey: String?,
    val tempPrivateKey: String? = null
)
