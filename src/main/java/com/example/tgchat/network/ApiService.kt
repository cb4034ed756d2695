/*
 * Sends login, registration and ID lookups to the chat server and reports each outcome through an
 * ApiCallback. login and register post a JSON body and share executeRequest, which parses the
 * reply as AuthResponse; resolveID reads its own reply. Calls are enqueued on OkHttp, so callbacks
 * run later on an OkHttp worker thread.
 */
package com.example.tgchat.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ApiService {
    private val client = OkHttpClient()
    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()
    
    /**
     * This is built once per instance, so tgchat.server must be set before an ApiService is
     * created.
     */
    private val BASE_URL = "$SERVER_URL/api"

    /**
     * Success and error replies share this type, so every field is nullable and Gson leaves absent
     * ones null.
     */
    data class AuthResponse(
        val token: String? = null,
        val username: String? = null,
        val user_id: Int? = null,
        val expires_at: Long? = null,
        val error: String? = null
    )

    companion object {
        // 服务器地址只在这里读取：JVM 系统属性 tgchat.server 可把它指向本机
        val SERVER_URL: String get() = System.getProperty("tgchat.server") ?: "https://chat.example"
    }

    /**
     * These methods are called from OkHttp's worker thread, not from the thread that started the
     * request.
     */
    interface ApiCallback<T> {
        fun onSuccess(result: T)
        fun onError(error: String)
    }

    fun login(username: String, password: String, callback: ApiCallback<AuthResponse>) {
        val json = gson.toJson(mapOf("username" to username, "password" to password))
        val body = json.toRequestBody(JSON)
        val request = Request.Builder().url("$BASE_URL/login").post(body).build()

        executeRequest(request, callback)
    }

    // public_key 参数 (如果没有传，默认置空)
    fun register(username: String, password: String, publicKey: String = "", callback: ApiCallback<AuthResponse>) {
        // public_key is always sent, so an omitted key reaches the server as an empty string.
        val json = gson.toJson(mapOf(
            "username" to username, 
            "password" to password,
            "public_key" to publicKey
        ))
        val body = json.toRequestBody(JSON)
        val request = Request.Builder().url("$BASE_URL/register").post(body).build()

        executeRequest(request, callback)
    }

    /**
     * The id goes into the path as given, and the reply is expected to be a JSON object.
     */
    fun resolveID(id: String, callback: ApiCallback<String>) {
        val request = Request.Builder().url("$BASE_URL/resolve/$id").get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e.message ?: "Error")
            }
            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body?.string()
                if (response.isSuccessful) {
                    val map = gson.fromJson(resBody, Map::class.java)
                    // Only the username field is passed on.
                    callback.onSuccess(map["username"] as String)
                } else {
                    // Any non-2xx status yields this same not-found message.
                    callback.onError("未找到该ID的用户")
                }
            }
        })
    }

    /**
     * A transport failure, a non-JSON body or a non-2xx status goes to onError; a 2xx JSON reply
     * goes to onSuccess.
     */
    private fun executeRequest(request: Request, callback: ApiCallback<AuthResponse>) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onError("网络错误")
            }
            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body?.string()
                val authResp = try {
                    gson.fromJson(resBody, AuthResponse::class.java)
                } catch (e: JsonParseException) {
                    // A body that isn't JSON, such as a gateway's error page, is a failed request
                    callback.onError("请求失败")
                    // Returning here stops the status check below from reporting this response a
                    // second time.
                    return
                }
                if (response.isSuccessful) {
                    callback.onSuccess(authResp)
                } else {
                    // An empty error body parses to null
                    callback.onError(authResp?.error ?: "请求失败")
                }
            }
        })
    }
}
