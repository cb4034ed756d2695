package com.example.tgchat.data.local.entity

/**
 * msgId defaults to 0 and isRead to true when not given.
 */
data class MessageEntity(
    val msgId: Long = 0,
    val sender: String,
    val receiver: String,
    val contentType: String,
    val textContent: String?,
    val fileLocalPath: String?,
    val timestamp: Long,
    val status: Int,
    val isRead: Boolean = true
)
