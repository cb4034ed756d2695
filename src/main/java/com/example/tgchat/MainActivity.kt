package com.example.tgchat

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.tgchat.data.ChatRepository
import com.example.tgchat.network.ApiService
import com.example.tgchat.ui.screens.ChatScreen
import com.example.tgchat.ui.screens.LoginScreen
import com.example.tgchat.ui.screens.MainScreen
import com.example.tgchat.ui.screens.NewFriendsScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        setContent { TgChatApp(prefs) }
    }
}

/**
 * Follows "token" (signed in or not) and "dark_mode" in login_prefs while the app runs.
 */
@Composable
fun TgChatApp(prefs: SharedPreferences) {
    var token by remember { mutableStateOf(prefs.getString("token", null)) }
    var darkMode by remember { mutableStateOf(prefs.getBoolean("dark_mode", false)) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            token = prefs.getString("token", null)
            darkMode = prefs.getBoolean("dark_mode", false)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    MaterialTheme(colorScheme = if (darkMode) darkColorScheme() else lightColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            val signedInToken = token
            if (signedInToken == null) {
                LoginScreen()
            } else {
                SignedIn(prefs.getString("username", null) ?: "", signedInToken)
            }
        }
    }
}

@Composable
private fun SignedIn(username: String, token: String) {
    val context = LocalContext.current
    val repository = remember(username) {
        ChatRepository(context, username).apply {
            connectWebSocket("${ApiService.SERVER_URL.replaceFirst("http", "ws")}/ws?token=$token")
        }
    }
    // 退出登录（或界面销毁）时断开这个用户的连接
    DisposableEffect(repository) {
        onDispose { repository.disconnectWebSocket() }
    }
    // 收到好友请求时提示是谁
    LaunchedEffect(repository) {
        withContext(Dispatchers.Main) {
            repository.friendRequests.collect { (from, _) ->
                Toast.makeText(context, "$from 请求添加你为好友", Toast.LENGTH_SHORT).show()
            }
        }
    }

    var chat by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showNewFriends by remember { mutableStateOf(false) }
    BackHandler(enabled = chat != null || showNewFriends) {
        chat = null
        showNewFriends = false
    }

    val openChat = chat
    when {
        openChat != null -> ChatScreen(repository, openChat.first, openChat.second) { chat = null }
        showNewFriends -> NewFriendsScreen(repository) { showNewFriends = false }
        else -> MainScreen(repository, onChatClick = { friend, nickname -> chat = friend to nickname }, onNewFriendsClick = { showNewFriends = true })
    }
}
