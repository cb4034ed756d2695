package com.example.tgchat

import com.example.tgchat.data.local.db.AppDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A mockwebserver where the chat server stands: REST answers (status, body) by path, and the socket's frames both ways. */
class TestServer : Dispatcher() {
    private val server = MockWebServer()
    val answers = mutableMapOf<String, Pair<Int, String>>()
    val requests = LinkedBlockingQueue<RecordedRequest>()
    private val frames = LinkedBlockingQueue<JsonObject>()
    @Volatile var socket: WebSocket? = null

    init {
        server.dispatcher = this
        System.setProperty("tgchat.server", server.url("/").toString().removeSuffix("/"))
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        if (request.path!!.startsWith("/ws?token=")) {
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser.parseString(text).asJsonObject) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
            })
        }
        val (code, body) = answers[request.path] ?: (404 to "")
        return MockResponse().setResponseCode(code).setBody(body)
    }

    /** The next envelope the app sent. */
    fun next(): JsonObject = frames.poll(5, TimeUnit.SECONDS) ?: error("no frame")

    /** Hands the app an envelope, as the server does, with `from` set. */
    fun push(type: String, from: String, vararg fields: Pair<String, String>) {
        val payload = JsonObject().apply { fields.forEach { addProperty(it.first, it.second) } }
        socket!!.send(JsonObject().apply {
            addProperty("type", type); addProperty("from", from); addProperty("to", "alice")
            addProperty("timestamp", System.currentTimeMillis()); add("payload", payload)
        }.toString())
    }

    fun close() {
        server.shutdown()
        resetDatabase()
    }
}

/** The database is a process-wide singleton: each test starts on a new one (the old one is left to its late writers). */
fun resetDatabase() = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

fun <T> eventually(block: () -> T?): T {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        block()?.takeIf { it != false }?.let { return it }
        if (System.currentTimeMillis() > end) error("timed out")
        Thread.sleep(20)
    }
}
