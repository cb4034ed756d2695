/*
 * Room row for one message; Room assigns msgId when it is left at 0, and isRead defaults to true.
 */
package com.example.tgchat.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val msgId: Long = 0,
    val sender: String,
    val receiver: String,
    val contentType: String,
    val textContent: String?,
    val fileLocalPath: String?,
    val timestamp: Long,
    val status: Int,
    val isRead: Boolean = true
)
