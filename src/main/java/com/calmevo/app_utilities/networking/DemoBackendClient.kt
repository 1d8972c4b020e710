/*
 * Calls the demo backend's REST endpoints and returns decoded results wrapped in Result instead of
 * throwing. users and accessToken each pass call an HTTP method, a path, extra path segments and a
 * decoder. call builds the URL under baseUrl, adds the api-key header, runs the request blocking
 * on the IO dispatcher and decodes the body. Failures such as a malformed baseUrl, a non-2xx
 * status or a decode error all come back as a failed Result.
 */
package com.calmevo.app_utilities.networking

import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.app_utilities.networking.models.CalmevoVideoUsers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * The demo app's backend: it lists the app's users and issues their access tokens, for callers
 * that send the app's api key.
 */
class DemoBackendClient(private val baseUrl: String, private val apiKey: String) {

    suspend fun users(): Result<List<CalmevoVideoUser>> = call("GET", "demo/users") { body ->
        json.decodeFromString(CalmevoVideoUsers.serializer(), body).users
    }

    /**
     * Posts to demo/users/{userId}/token with an empty body and reads accessToken from the JSON
     * reply. The id is added as a single segment, so "a/b" is sent encoded as a%2Fb.
     */
    suspend fun accessToken(userId: String): Result<String> = call("POST", "demo/users", userId, "token") { body ->
        JSONObject(body).getString("accessToken")
    }

    private suspend fun <T> call(method: String, path: String, vararg segments: String, decode: (String) -> T) =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = baseUrl.toHttpUrl().newBuilder().addPathSegments(path)
                segments.forEach { url.addPathSegment(it) }
                val request = Request.Builder().url(url.build()).header("api-key", apiKey)
                    .method(method, if (method == "POST") ByteArray(0).toRequestBody() else null)
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    decode(response.body!!.string())
                }
            }
        }

    companion object {
        /**
         * Shared by every instance, so all clients reuse one connection pool.
         */
        private val client = OkHttpClient()
        /**
         * Unknown fields in the users JSON are skipped instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
