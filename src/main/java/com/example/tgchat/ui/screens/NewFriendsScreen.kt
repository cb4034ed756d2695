/*
 * Shows friend-request records from the repository and lets the user accept or reject incoming
 * ones that are still pending. NewFriendsScreen collects the repository flow into Compose state,
 * starting from an empty list. It renders either an empty-state message or a lazy list of rows
 * drawn by FriendRequestItem. Each row picks one trailing label or a pair of buttons from the
 * record's status, direction and age. Button taps launch repository calls on the IO dispatcher,
 * and the list changes only when the collected flow emits again.
 */
package com.example.tgchat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.tgchat.data.ChatRepository
import com.example.tgchat.data.local.entity.FriendRequestEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 新的朋友列表（当前好友申请 + 历史记录）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewFriendsScreen(repository: ChatRepository, onBack: () -> Unit) {
    // Collect all records (pending 0, accepted 1, rejected 2)
    val requests by repository.getAllFriendRequests().collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("新的朋友") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        if (requests.isEmpty()) {
            // Because collection starts from an empty list, this message also appears briefly
            // before the first emission arrives.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "暂无好友申请", color = Color.Gray)
            }
        } else {
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                items(requests) { request ->
                    FriendRequestItem(
                        request = request,
                        onAccept = {
                            CoroutineScope(Dispatchers.IO).launch {
                                // The coroutine runs in a fresh scope that is not tied to this
                                // composition, so leaving the screen does not cancel it.
                                repository.acceptFriendRequest(request.username)
                            }
                        },
                        onReject = {
                            CoroutineScope(Dispatchers.IO).launch {
                                // Rejection goes through rejectFriend, keyed by the same username
                                // that acceptance uses.
                                repository.rejectFriend(request.username)
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun FriendRequestItem(
    request: FriendRequestEntity,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // 是否已经超过7天没处理
    val isExpired = request.status == 0 && (System.currentTimeMillis() - request.timestamp > 7 * 24 * 60 * 60 * 1000L)

    // isExpired is computed when the row composes, so its value only refreshes on recomposition.
    // The threshold is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. For example, a pending record
    // that is eight days old counts as expired.
    ListItem(
        headlineContent = {
            Text(text = if (request.isOutgoing) "加好友: ${request.nickname}" else request.nickname)
        },
        supportingContent = {
            Text(text = request.username)
        },
        trailingContent = {
            when {
                // Branch order matters here. Expiry is checked first, so a pending record older
                // than seven days shows this label whether it is incoming or outgoing.
                isExpired -> {
                    Text(text = "已过期", color = Color.Gray)
                }
                // Status checks come before the isOutgoing check, so a finished outgoing request
                // shows its result instead of the waiting label.
                request.status == 1 -> {
                    Text(text = "已添加", color = Color.Gray)
                }
                request.status == 2 -> {
                    Text(text = "已拒绝", color = Color.Gray)
                }
                // This branch is reached by outgoing records that are not expired and whose status
                // is neither 1 nor 2.
                request.isOutgoing -> {
                    Text(text = "等待验证", color = Color(0xFFF09A37))
                }
                // Only incoming, non-expired records with status 0 get buttons. Any other status
                // value leaves the trailing slot empty.
                request.status == 0 -> {
                    // 我加别人的通常不显示这按钮，不过我们进行简单渲染分发
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        
                        
                        // onAccept is the callback from NewFriendsScreen, which launches
                        // acceptFriendRequest for this row's username.
                        Button(
                            onClick = onAccept,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                        ) {
                            Text("同意")
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        TextButton(onClick = onReject) {
                            Text("拒绝")
                        }
                    }
                }
            }
        }
    )
}
