/*
 * Builds the chat app's main tabbed screen and its tab bodies with Jetpack Compose. MainScreen
 * keeps the selected tab index and the add-friend dialog flag. It passes the tab index to the
 * title, actions, navigation items and content helpers, so all four follow the same tab.
 * Repository flows (unread count, recent conversations, friends, pending friend requests) are
 * collected as Compose state, so each screen recomposes when the data changes. MeScreen reads and
 * writes the "login_prefs" shared preferences directly. AddFriendDialog resolves the typed ID
 * through ApiService and passes along a callback object that gets a lambda for clearing the
 * searching flag.
 */
package com.example.tgchat.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.tgchat.data.ChatRepository
import com.example.tgchat.network.ApiService

/**
 * Hosts the scaffold for the whole main area and owns the dialog; the navigation callbacks are
 * forwarded unchanged to the content helper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    repository: ChatRepository,
    onChatClick: (String, String) -> Unit,
    onNewFriendsClick: () -> Unit
) {
    // The selected tab starts at 0 and is only changed by the navigation items' callback below;
    // the title, actions and content all read this one value.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Set to true by the top bar action and set back to false on dismiss or after a request is
    // sent.
    var showAddFriendDialog by remember { mutableStateOf(false) }

    // 监听未读数统计
    val unreadCount by repository.getUnreadCount().collectAsState(initial = 0)
    // The context is captured during composition because the Toast in onAdd runs in a plain
    // lambda, where LocalContext cannot be read.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    MainScreenTitle(selectedTab, unreadCount)
                },
                navigationIcon = {

                },
                actions = {
                    MainScreenActions(selectedTab) { showAddFriendDialog = true }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        bottomBar = {
            NavigationBar {
                // The unread count goes to the navigation items as well as the title, and the
                // chosen index is written back into selectedTab.
                MainScreenNavItems(selectedTab, unreadCount) { selectedTab = it }
            }
        }
    ) { innerPadding ->
        Surface(modifier = Modifier.padding(innerPadding)) {
            // The content is wrapped in a Surface padded by innerPadding, so it is not drawn under
            // the top or bottom bars.
            MainScreenContent(repository, onChatClick, onNewFriendsClick, selectedTab)
        }
    }

    // The dialog is composed outside the Scaffold and exists only while the flag is true, so
    // closing it drops its text input and searching state.
    if (showAddFriendDialog) {
        // onAdd sends the friend request, shows a short toast naming the user and closes the
        // dialog, in that order.
        AddFriendDialog(
            repository = repository,
            onDismiss = { showAddFriendDialog = false },
            onAdd = { username ->
                repository.requestAddFriend(username)
                Toast.makeText(context, "请求已发送给 $username", Toast.LENGTH_SHORT).show()
                showAddFriendDialog = false
            }
        )
    }
}

@Composable
fun MeScreen() {
    // 获取 SharedPreferences 来读取 ID，版本信息取自 PackageManager
    val context = LocalContext.current
    // The same private preferences file holds user_id, dark_mode and the token that logout
    // removes.
    val sharedPref = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    // A missing user_id gives 0, which is shown as "0000".
    val userId = sharedPref.getInt("user_id", 0)
    // Pads with zeros to at least four digits, for example 7 becomes "0007". Longer values are
    // left whole, so 12345 stays "12345".
    val formattedId = "%04d".format(userId) // 补全 4 位显示
    // The package info is read again on each recomposition, and a null versionName falls back to
    // "未知" in the version row.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    // 状态管理：亮色模式默认 false，夜色模式手动开启
    var isDarkMode by remember { mutableStateOf(sharedPref.getBoolean("dark_mode", false)) }

    // A single top-aligned, centred column holds the avatar, the ID and a list of setting rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 头像区域
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(80.dp)
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(text = "ID: $formattedId", style = MaterialTheme.typography.headlineSmall)

        Spacer(modifier = Modifier.height(32.dp))

        // 夜色模式切换
        ListItem(
            headlineContent = { Text("夜色模式") },
            leadingContent = { Icon(Icons.Default.DarkMode, null) },
            trailingContent = {
                Switch(
                    checked = isDarkMode,
                    onCheckedChange = {
                        isDarkMode = it
                        sharedPref.edit().putBoolean("dark_mode", it).apply()
                    }
                )
            }
        )
        // Separates the dark-mode toggle from the remaining rows.
        HorizontalDivider()

        // 设置入口（点击暂无操作）
        ListItem(
            headlineContent = { Text("设置") },
            leadingContent = { Icon(Icons.Default.Settings, null) },
            modifier = Modifier.clickable { }
        )

        // 版本号展示
        ListItem(
            headlineContent = { Text("版本号") },
            leadingContent = { Icon(Icons.Default.Info, null) },
            trailingContent = { Text(versionName ?: "未知") }
        )

        // 退出登录
        ListItem(
            headlineContent = { Text("退出登录") },
            leadingContent = { Icon(Icons.Default.Logout, null) },
            modifier = Modifier.clickable {
                // 清除 Token
                sharedPref.edit().remove("token").apply()
            }
        )
    }
}

@Composable
fun ConversationListScreen(repository: ChatRepository, onChatClick: (String, String) -> Unit) {
    // The list starts empty until the repository flow emits, so the empty-state text also shows
    // briefly on first load.
    val conversations by repository.getRecentConversations().collectAsState(initial = emptyList())
    // One scope tied to this screen's composition is shared by every row.
    val scope = rememberCoroutineScope()

    if (conversations.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无聊天记录", color = androidx.compose.ui.graphics.Color.Gray)
        }
    } else {
        // Rows are keyed by msgId, so each conversation must have a distinct msgId; duplicate keys
        // make LazyColumn throw.
        LazyColumn {
            // 使用带 Key 的 items
            items(conversations.size, key = { conversations[it].msgId }) {
                ConversationListItem(conversations[it], repository, scope, onChatClick)
            }
        }
    }
}

@Composable
fun ContactListScreen(
    repository: ChatRepository,
    onChatClick: (String, String) -> Unit,
    onNewFriendsClick: () -> Unit
) {
    // 1. 数据收集（使用响应式 collectAsState，确保数据库删除/增加时 UI 自动更新）
    val allFriends by repository.getFriends().collectAsState(initial = emptyList())
    // The pending-request count is shown in the header entry.
    val friendRequestCount by repository.getUnconfirmedFriendRequestCount().collectAsState(initial = 0)
    val scope = rememberCoroutineScope()

    // 2. 只保留已建立共享密钥的好友，列表变化时重新过滤
    val friends = remember(allFriends) { allFriends.filter { it.sharedAesKey != null } }

    // The header is always the first item, even when no friend passes the filter, and friend rows
    // are keyed by friendUsername, which must be unique.
    LazyColumn {
        // “新的朋友”入口作为列表的第一项
        item {
            ContactListHeader(onNewFriendsClick, friendRequestCount)
        }
        // 好友列表项
        items(
            count = friends.size,
            key = { index -> friends[index].friendUsername }
        ) { index ->
            ContactListItem(friends[index], scope, repository, onChatClick)
        }
    }
}

@Composable
fun AddFriendDialog(
    repository: ChatRepository,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit
) {
    // Holds the typed ID. The confirm button stays disabled while it is empty.
    var idInput by remember { mutableStateOf("") }
    // This scope belongs to the dialog's composition and is handed to AddFriendCallback.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // While the flag is true, the confirm button, the cancel button and the text field are all
    // disabled. It is cleared only through the lambda given to AddFriendCallback.
    var isSearching by remember { mutableStateOf(false) }

    // onDismissRequest is not blocked by isSearching, so tapping outside can close the dialog
    // during a search. Each click also creates a new ApiService.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    isSearching = true
                    ApiService().resolveID(idInput, AddFriendCallback(scope, repository, context, onAdd) { isSearching = false })
                },
                enabled = !isSearching && idInput.isNotEmpty()
            ) { Text("搜索并添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSearching) { Text("取消") } },
        title = { Text("添加好友") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The field is locked while searching, so the ID cannot change after the request
                // starts.
                TextField(
                    value = idInput,
                    onValueChange = { idInput = it },
                    enabled = !isSearching,
                    placeholder = { Text("请输入好友 ID") }
                )
                // The progress bar shows only while a resolve request is in flight.
                if (isSearching) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            }
        }
    )
}
