package com.example.tgchat.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.tgchat.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 登录 / 注册。成功后把会话存入 login_prefs，MainActivity 看到 token 即切到主界面。
 */
@Composable
fun LoginScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    // ApiService 在 OkHttp 线程回调，这里切回主线程
    val callback = object : ApiService.ApiCallback<ApiService.AuthResponse> {
        override fun onSuccess(result: ApiService.AuthResponse) {
            scope.launch(Dispatchers.Main) {
                isLoading = false
                context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                    .putString("username", result.username)
                    .putInt("user_id", result.user_id ?: 0)
                    .putString("token", result.token)
                    .apply()
            }
        }

        override fun onError(error: String) {
            scope.launch(Dispatchers.Main) {
                isLoading = false
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        }
    }
    val enabled = !isLoading && username.isNotEmpty() && password.isNotEmpty()

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TextField(value = username, onValueChange = { username = it }, placeholder = { Text("用户名") }, singleLine = true)
        TextField(
            value = password,
            onValueChange = { password = it },
            placeholder = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Row {
            Button(onClick = { isLoading = true; ApiService().login(username, password, callback) }, enabled = enabled) {
                Text("登录")
            }
            TextButton(onClick = { isLoading = true; ApiService().register(username, password, callback = callback) }, enabled = enabled) {
                Text("注册")
            }
        }
    }
}
