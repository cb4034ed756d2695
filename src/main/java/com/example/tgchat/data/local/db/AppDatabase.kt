/*
 * Declares the Room database that holds friends, messages and friend requests, and hands out one
 * shared instance. The instance is built lazily on first use from the application context. Any
 * schema version change drops and recreates the tables instead of migrating them.
 */
package com.example.tgchat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.tgchat.data.local.dao.FriendDao
import com.example.tgchat.data.local.dao.FriendRequestDao
import com.example.tgchat.data.local.dao.MessageDao
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.FriendRequestEntity
import com.example.tgchat.data.local.entity.MessageEntity

@Database(entities = [FriendEntity::class, MessageEntity::class, FriendRequestEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the implementations of these DAO accessors.
     */
    abstract fun friendDao(): FriendDao
    abstract fun messageDao(): MessageDao
    abstract fun friendRequestDao(): FriendRequestDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        fun getDatabase(context: Context): AppDatabase {
            // The fast path returns the cached instance without locking; applicationContext keeps
            // the database from holding on to a short-lived context.
            return INSTANCE ?: synchronized(this) {
                // 未实现 Migration 脚本：结构变化时清空旧数据库并重建
                Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "crypto_im_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
