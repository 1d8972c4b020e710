// Stand-in communication server (not part of the SDK): file share, in the style of an S3 POST
// policy. A holder of a call's token gets a signed upload policy for a fresh key
// (GET /connect/api/upload/policy?uploadType=...); the multipart form the policy signs is posted to
// /files/upload, checked against the policy (signature, expiry, key prefix, size) and kept in
// memory; GET /files/{key} gives the file back.
package com.calmevo.stubs.server

import com.calmevo.stubs.server.HttpFront.Reply
import com.calmevo.stubs.server.HttpFront.Request
import com.calmevo.stubs.server.HttpFront.Route
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.multipart.Attribute
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory
import io.netty.handler.codec.http.multipart.FileUpload
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Hands out signed upload policies to holders of a call's token, then checks each posted upload
 * against its policy and keeps accepted files in memory for as long as the process runs.
 */
class FileShare(private val calls: Calls, private val baseUrl: () -> String) {

    /** The uploaded files by key (the policy's key plus the suffix the client adds). */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The largest file a policy allows. */
    @Volatile
    var maxFileBytes: Long = 10L shl 20

    private val secret = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), ALGORITHM)

    val routes = listOf(
        Route("GET", Regex("/connect/api/upload/policy")) { request -> policy(request) },
        Route("POST", Regex(UPLOAD_PATH)) { request -> upload(request) },
        Route("GET", Regex("$FILES_PATH(.+)")) { request ->
            files[request.path.groupValues[1]]?.let { Reply(200, it) } ?: Reply(404, mapOf("error" to "NoSuchKey"))
        },
    )

    private fun policy(request: Request): Reply {
        val jwt = request.header("Authorization")?.removePrefix("Bearer ")
        if (calls.rooms.values.none { jwt in it.jwts.values }) return Reply(401, mapOf("error" to "Unknown call"))
        val type = QueryStringDecoder(request.request.uri()).parameters()["uploadType"]?.firstOrNull()
        if (type !in UPLOAD_TYPES) return Reply(400, mapOf("error" to "Unknown upload type"))
        val key = "$type/${UUID.randomUUID()}"
        val document = mapOf(
            "expiration" to Instant.now().plusSeconds(POLICY_LIFETIME_SECONDS).toString(),
            "conditions" to listOf(listOf("starts-with", "\$key", key), listOf("content-length-range", 0, maxFileBytes)),
        )
        val policy = Base64.getEncoder().encodeToString(HttpFront.JSON.writeValueAsBytes(document))
        return Reply(200, mapOf(
            "key" to key,
            "endpoint" to baseUrl() + UPLOAD_PATH,
            "url" to baseUrl() + FILES_PATH + key,
            "policy" to policy,
            "userUploadId" to UUID.randomUUID().toString(),
            "amzHeaders" to mapOf("X-Amz-Algorithm" to ALGORITHM, "X-Amz-Signature" to sign(policy)),
        ))
    }

    private fun upload(request: Request): Reply {
        val decoder = HttpPostRequestDecoder(DefaultHttpDataFactory(false), request.request)
        try {
            val fields = HashMap<String, String>()
            var file: ByteArray? = null
            decoder.bodyHttpDatas.forEach { data ->
                when (data) {
                    is FileUpload -> if (data.name == "file") file = data.get()
                    is Attribute -> fields[data.name] = data.value
                }
            }
            val policy = fields["Policy"]
            if (policy == null || fields["X-Amz-Signature"] != sign(policy)) return Reply(403, mapOf("error" to "SignatureDoesNotMatch"))
            val document = HttpFront.JSON.readValue(Base64.getDecoder().decode(policy), Map::class.java)
            if (Instant.parse(document["expiration"] as String).isBefore(Instant.now())) return Reply(403, mapOf("error" to "Policy expired"))
            val key = fields["key"]
            val bytes = file ?: return Reply(400, mapOf("error" to "No file"))
            (document["conditions"] as List<*>).map { it as List<*> }.forEach { condition ->
                when (condition[0]) {
                    "starts-with" -> if (key == null || !key.startsWith(condition[2] as String)) return Reply(403, mapOf("error" to "Key not allowed"))
                    "content-length-range" -> if (bytes.size < (condition[1] as Number).toLong() || bytes.size > (condition[2] as Number).toLong())
                        // A file that is too small also gets EntityTooLarge here, whereas S3
                        // answers EntityTooSmall.
                        return Reply(400, mapOf("error" to "EntityTooLarge"))
                }
            }
            files[key!!] = bytes
            return Reply(201, mapOf("Key" to key, "Location" to baseUrl() + FILES_PATH + key))
        } finally {
            decoder.destroy()
        }
    }

    /**
     * Signs the base64 policy with a hex HMAC-SHA256 under a random key made per process. S3
     * instead signs with a key derived from the secret by date, region and service, so policies
     * here stop working after a restart.
     */
    private fun sign(policy: String) =
        Mac.getInstance(ALGORITHM).apply { init(secret) }.doFinal(policy.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val UPLOAD_PATH = "/files/upload"
        const val FILES_PATH = "/files/"

        /** The largest request the stand-in's HTTP front takes in. */
        const val MAX_REQUEST_BYTES = 32 shl 20

        private const val ALGORITHM = "HmacSHA256"
        private const val POLICY_LIFETIME_SECONDS = 3600L
        private val UPLOAD_TYPES = setOf("generic", "file_upload", "whiteboard", "snapshot")
    }
}
