package com.calmevo.video_core_av.peerconnection.videoCodec

import org.webrtc.SessionDescription

/**
 * Responsible for editing an SDP to prioritize specific media codecs.
 */
class CodecSdpEditor {

    /**
     * Represents a preference for a specific codec and its media type (audio/video).
     *
     * @property mediaType The type of media (e.g., "audio" or "video").
     * @property codecName The name of the preferred codec.
     */
    sealed class CodecPreference(
        val mediaType: String,
        val codecName: String
    ) {
        /** Preference for an audio codec, opus when no codec name is given. */
        class AudioCodecPreference(codecName: String? = null) : CodecPreference(
            mediaType = "audio",
            codecName = codecName ?: "opus"
        )
    }

    /**
     * Applies codec preferences to an SDP description.
     *
     * @param sessionDescription The raw SDP description to modify.
     * @param audioCodec Preferred audio codec, or null if no preference.
     * @param videoCodec Preferred video codec, or null if no preference.
     * @return The modified SessionDescription with the updated codec preferences.
     */
    fun applyCodecPreferences(
        sessionDescription: SessionDescription,
        audioCodec: CodecPreference?,
        videoCodec: CodecPreference?
    ): SessionDescription {
        // Audio is applied first and video is then applied to that result. A null preference
        // leaves the description as it is, so two nulls return the input.
        return sessionDescription
            .let { originalDescription ->
                audioCodec?.let { preference ->
                    originalDescription.preferCodec(preference.mediaType, preference.codecName)
                } ?: originalDescription
            }
            .let { modifiedDescription ->
                videoCodec?.let { preference ->
                    modifiedDescription.preferCodec(preference.mediaType, preference.codecName)
                } ?: modifiedDescription
            }
    }

    /**
     * Moves the payload types of the given codec to the front of the media line of the given media type.
     * Returns the unchanged description when nothing can be edited or an error occurs.
     */
    private fun SessionDescription.preferCodec(
        mediaType: String,
        codecName: String
    ) = runCatching {
        // Lines are split on CRLF with trailing empty entries dropped. They are rejoined below
        // with a CRLF after every line, so the output always ends in CRLF.
        val lines = description.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }
        // Only the first line containing the media tag is edited.
        val mediaIndex = lines.indexOfFirst { it.contains("m=$mediaType") }
        if (mediaIndex == -1) return@runCatching this

        val payloadTypes = mutableListOf<String>()
        // For "a=rtpmap:111 opus/48000/2" and codec "opus", this captures "111". Every matching
        // payload type is kept, in order of appearance.
        val regex = Regex("^a=rtpmap:(\\d+) $codecName(/\\d+)+[\r]?$")
        lines.forEach { line ->
            regex.matchEntire(line)?.let { payloadTypes.add(it.groupValues[1]) }
        }
        // If the codec is absent, the description is returned untouched.
        if (payloadTypes.isEmpty()) return@runCatching this

        val newMediaLine = rebuildMediaLine(payloadTypes, lines[mediaIndex]) ?: return@runCatching this

        SessionDescription(
            type,
            lines
                .mapIndexed { i, line -> if (i == mediaIndex) newMediaLine else line }
                .joinToString(separator = "\r\n", postfix = "\r\n")
        )
    }.getOrDefault(this)

    /**
     * Rebuilds the media line by prioritizing specific payload types.
     *
     * @param payloadTypes List of payload types to prioritize.
     * @param mediaLine The original media line.
     * @return The modified media line.
     */
    private fun rebuildMediaLine(payloadTypes: List<String>, mediaLine: String): String? {
        val elements = mediaLine.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
        // The first three fields are media, port and protocol. Without at least one format after
        // them, nothing is reordered.
        if (elements.size <= 3) return null

        val header = elements.subList(0, 3)
        val codecPayloadTypes = elements.subList(3, elements.size).toMutableList()
        // Removing the preferred types first keeps each type listed once. For example, "m=audio 9
        // UDP/TLS/RTP/SAVPF 103 111 9" with [111] becomes "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9".
        codecPayloadTypes.removeAll(payloadTypes)

        val newMediaLineElements = mutableListOf<String>().apply {
            addAll(header)
            addAll(payloadTypes)
            addAll(codecPayloadTypes)
        }

        return newMediaLineElements.joinToString(" ")
    }
}
