package com.example.tgchat.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.tgchat.data.ChatRepository
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.MessageEntity
import com.example.tgchat.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// selectedTab 的含义：0 消息，1 联系人，2 我
private val tabTitles = listOf("消息", "联系人", "我")

@Composable
fun MainScreenTitle(selectedTab: Int, unreadCount: Int) {
    Text(if (selectedTab == 0 && unreadCount > 0) "消息($unreadCount)" else tabTitles[selectedTab])
}

@Composable
fun MainScreenActions(selectedTab: Int, onAddFriend: () -> Unit) {
    if (selectedTab != 2) {
        IconButton(onClick = onAddFriend) {
            Icon(Icons.Default.Add, contentDescription = "添加好友")
        }
    }
}

@Composable
fun RowScope.MainScreenNavItems(selectedTab: Int, unreadCount: Int, onSelect: (Int) -> Unit) {
    val icons = listOf(Icons.Default.Email, Icons.Default.Person, Icons.Default.AccountCircle)
    tabTitles.forEachIndexed { index, title ->
        NavigationBarItem(
            selected = selectedTab == index,
            onClick = { onSelect(index) },
            icon = {
                BadgedBox(badge = { if (index == 0 && unreadCount > 0) Badge { Text("$unreadCount") } }) {
                    Icon(icons[index], contentDescription = null)
                }
            },
            label = { Text(title) }
        )
    }
}

@Composable
fun MainScreenContent(
    repository: ChatRepository,
    onChatClick: (String, String) -> Unit,
    onNewFriendsClick: () -> Unit,
    selectedTab: Int
) {
    when (selectedTab) {
        0 -> ConversationListScreen(repository, onChatClick)
        1 -> ContactListScreen(repository, onChatClick, onNewFriendsClick)
        else -> MeScreen()
    }
}

@Composable
fun ConversationListItem(
    message: MessageEntity,
    repository: ChatRepository,
    scope: CoroutineScope,
    onChatClick: (String, String) -> Unit
) {
    // 对方是收发双方中不是自己的那一个
    val friend = if (message.sender == repository.myUsername) message.receiver else message.sender
    DeletableListItem(friend, message.textContent, "删除与 $friend 的聊天记录？", { onChatClick(friend, friend) }) {
        scope.launch { repository.deleteConversation(friend) }
    }
}

@Composable
fun ContactListHeader(onNewFriendsClick: () -> Unit, count: Int) {
    ListItem(
        headlineContent = { Text("新的朋友") },
        leadingContent = { Icon(Icons.Default.PersonAdd, null) },
        trailingContent = { if (count > 0) Badge { Text("$count") } },
        modifier = Modifier.clickable(onClick = onNewFriendsClick)
    )
}

@Composable
fun ContactListItem(
    friend: FriendEntity,
    scope: CoroutineScope,
    repository: ChatRepository,
    onChatClick: (String, String) -> Unit
) {
    DeletableListItem(friend.nickname, null, "删除好友 ${friend.nickname}？", { onChatClick(friend.friendUsername, friend.nickname) }) {
        scope.launch { repository.deleteFriend(friend.friendUsername) }
    }
}

/**
 * A tap opens the item; a long press asks before deleting it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DeletableListItem(headline: String, supporting: String?, question: String, onClick: () -> Unit, onDelete: () -> Unit) {
    var confirmDelete by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(headline) },
        supportingContent = supporting?.let { { Text(it) } },
        leadingContent = { Icon(Icons.Default.AccountCircle, null) },
        modifier = Modifier.combinedClickable(onLongClick = { confirmDelete = true }, onClick = onClick)
    )
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            text = { Text(question) }
        )
    }
}

/**
 * ApiService calls back on an OkHttp thread; the work is moved to the dialog's scope, on the main
 * thread.
 */
class AddFriendCallback(
    private val scope: CoroutineScope,
    private val repository: ChatRepository,
    private val context: Context,
    private val onAdd: (String) -> Unit,
    private val onDone: () -> Unit
) : ApiService.ApiCallback<String> {
    override fun onSuccess(result: String) {
        scope.launch(Dispatchers.Main) {
            if (repository.isFriend(result)) {
                Toast.makeText(context, "$result 已经是你的好友", Toast.LENGTH_SHORT).show()
            } else {
                onAdd(result)
            }
            onDone()
        }
    }

    override fun onError(error: String) {
        scope.launch(Dispatchers.Main) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            onDone()
        }
    }
}
