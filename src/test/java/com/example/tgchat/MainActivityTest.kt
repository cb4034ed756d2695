package com.example.tgchat

import android.content.Context
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.example.tgchat.data.local.db.AppDatabase
import com.example.tgchat.data.local.entity.FriendEntity
import com.example.tgchat.data.local.entity.MessageEntity
import com.example.tgchat.security.CipherEngine
import com.example.tgchat.security.KeyExchange
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = TestServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    private val db = AppDatabase.getDatabase(context)

    @After
    fun tearDown() = server.close()

    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForToast(text: String) = rule.waitUntil(5000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }

    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    private fun signIn() {
        rule.runOnUiThread { prefs.edit().putString("username", "alice").putInt("user_id", 7).putString("token", "tok").apply() }
        rule.waitUntil(5000) { server.socket != null }
    }

    private fun signInThrough(button: String, path: String) {
        server.answers[path] = 200 to """{"token":"tok","username":"alice","user_id":7,"expires_at":1}"""
        type(0, "alice")
        type(1, "secret")
        rule.onNodeWithText(button).performClick()
        waitFor("暂无聊天记录")
        assertEquals(listOf("tok", "alice", 7), listOf(prefs.getString("token", null), prefs.getString("username", null), prefs.getInt("user_id", 0)))
        rule.waitUntil(5000) { server.socket != null }
    }

    @Test
    fun registerSignsIn() = signInThrough("注册", "/api/register")

    @Test
    fun logInSignsInAndConnectsWithToken() {
        signInThrough("登录", "/api/login")
        assertEquals(true, server.requests.any { it.path == "/ws?token=tok" })
    }

    @Test
    fun failedLogInShowsItsErrorAndStays() {
        server.answers["/api/login"] = 401 to """{"error":"密码错误"}"""
        type(0, "alice")
        type(1, "wrong")
        rule.onNodeWithText("登录").performClick()
        waitForToast("密码错误")
        server.answers["/api/login"] = 502 to "<html>Bad Gateway</html>"
        rule.onNodeWithText("登录").performClick()
        waitForToast("请求失败")
        System.setProperty("tgchat.server", "http://127.0.0.1:1")
        rule.onNodeWithText("登录").performClick()
        waitForToast("网络错误")
        assertEquals(null, prefs.getString("token", null))
    }

    @Test
    fun tabsTitleAndUnreadBadge() {
        signIn()
        runBlocking { db.messageDao().insertMessage(MessageEntity(0, "bob", "alice", "text", "hi", null, 1, 1, isRead = false)) }
        waitFor("消息(1)")
        rule.onNodeWithText("联系人").performClick()
        waitFor("新的朋友")
        rule.onNodeWithText("我").performClick()
        waitFor("ID: 0007")
        rule.onNodeWithContentDescription("添加好友").assertDoesNotExist()
    }

    @Test
    fun addFriendById() {
        signIn()
        server.answers["/api/resolve/7"] = 200 to """{"username":"bob"}"""
        rule.onNodeWithContentDescription("添加好友").performClick()
        rule.onNodeWithText("搜索并添加").assertIsNotEnabled()
        type(0, "8")
        rule.onNodeWithText("搜索并添加").performClick()
        waitForToast("未找到该ID的用户")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("7")
        rule.onNodeWithText("搜索并添加").performClick()
        waitForToast("请求已发送给 bob")
        val request = server.next()
        assertEquals("friend_request" to "bob", request["type"].asString to request["to"].asString)

        runBlocking { db.friendDao().insertOrUpdateFriend(FriendEntity("bob", "bob", null, null, "key")) }
        rule.onNodeWithContentDescription("添加好友").performClick()
        type(0, "7")
        rule.onNodeWithText("搜索并添加").performClick()
        waitForToast("bob 已经是你的好友")
    }

    @Test
    fun incomingRequestIsCountedAndAccepted() {
        signIn()
        val carol = KeyExchange().run { publicKeyToString(generateKeyPair().public) }
        server.push("friend_request", "carol", "dh_pub" to carol)
        waitForToast("carol 请求添加你为好友")
        rule.onNodeWithText("联系人").performClick()
        waitFor("1")
        rule.onNodeWithText("新的朋友").performClick()
        waitFor("同意")
        rule.onNodeWithText("同意").performClick()
        assertEquals("friend_accept", server.next()["type"].asString)
        waitFor("已添加")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("联系人").performClick()
        waitFor("carol")
    }

    @Test
    fun longPressDeletesConversationAndFriend() {
        signIn()
        runBlocking {
            db.friendDao().insertOrUpdateFriend(FriendEntity("bob", "bob", null, null, "key"))
            db.messageDao().insertMessage(MessageEntity(0, "alice", "bob", "text", "hi", null, 1, 1))
        }
        waitFor("hi")
        rule.onNodeWithText("bob").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        waitFor("暂无聊天记录")
        rule.onNodeWithText("联系人").performClick()
        waitFor("bob")
        rule.onNodeWithText("bob").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(5000) { runBlocking { db.friendDao().getFriendByUsername("bob") == null } }
        rule.onNodeWithText("bob").assertDoesNotExist()
    }

    @Test
    fun chatSendsEncryptedAndMarksRead() {
        signIn()
        val key = ByteArray(32) { it.toByte() }
        runBlocking {
            db.friendDao().insertOrUpdateFriend(FriendEntity("bob", "Bob", dhPublicKey = null, sharedAesKey = Base64.getEncoder().encodeToString(key)))
            db.messageDao().insertMessage(MessageEntity(0, "bob", "alice", "text", "hi", null, 1, 1, isRead = false))
        }
        waitFor("hi")
        rule.onNodeWithText("bob").performClick()
        waitFor("发送")
        rule.waitUntil(5000) { runBlocking { db.messageDao().getUnreadCount("alice").first() } == 0 }
        type(0, "你好")
        rule.onNodeWithText("发送").performClick()
        val payload = server.next()["payload"].asJsonObject
        assertEquals("你好", CipherEngine().decrypt(payload["ciphertext"].asString, payload["nonce"].asString, key))
        waitFor("你好")
        // Back on the main screen, the contact opens the same chat under its nickname.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("联系人").performClick()
        waitFor("Bob")
        rule.onNodeWithText("Bob").performClick()
        waitFor("你好")
    }

    @Test
    fun meShowsIdVersionDarkModeAndLogsOut() {
        signIn()
        rule.onNodeWithText("我").performClick()
        waitFor("1.0")
        fun idColor() = mutableListOf<TextLayoutResult>().also { layouts ->
            rule.onNodeWithText("ID: 0007").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        }[0].layoutInput.style.color
        assertEquals(lightColorScheme().onSurface, idColor())
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertEquals(darkColorScheme().onSurface, idColor())
        // The row lies under the navigation bar on Robolectric's small default screen.
        rule.onNodeWithText("退出登录").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("登录")
    }
}
