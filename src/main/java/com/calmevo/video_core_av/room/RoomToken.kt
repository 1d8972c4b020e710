/*
 * Decodes a base64 JSON token into connection details when constructed and exposes them as
 * properties; the init block must stay above the property initializers, which read its result.
 */
package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.utils.base64.Base64Decoder
import com.calmevo.video_core_av.utils.extensions.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RoomToken(var token: String) {
    /**
     * Transient, so serializing writes only `token`; decoding re-runs init and rebuilds this.
     */
    @Transient
    private lateinit var tokenDetails: TokenDetails

    /**
     * A malformed token makes the constructor throw.
     */
    init {
        // The token is a base64-encoded JSON payload
        tokenDetails = json.decodeFromString(TokenDetails.serializer(), String(Base64Decoder.decode(token.toByteArray(Charsets.UTF_8), 0), Charsets.UTF_8))
    }

    internal val url: String = tokenDetails.url ?: ((if (if (tokenDetails.secure) true else false) "https://" else "http://") + tokenDetails.host)
    internal val host: String = tokenDetails.host
    internal val signature: String = tokenDetails.signature
    /**
     * A blank path becomes null; "/rt" becomes "/rt/socket.io".
     */
    internal val socketPath: String? = tokenDetails.socketPath?.takeIf(String::isNotBlank)?.plus("/socket.io")
    internal val secure: Boolean = tokenDetails.secure
    internal val tokenId: String = tokenDetails.tokenId

    @Serializable
    internal data class TokenDetails(
        val url: String? = null,
        val host: String,
        val signature: String,
        val socketPath: String? = null,
        val secure: Boolean,
        val tokenId: String
    )
}
