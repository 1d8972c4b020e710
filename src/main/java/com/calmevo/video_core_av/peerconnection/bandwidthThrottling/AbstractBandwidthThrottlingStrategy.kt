package com.calmevo.video_core_av.peerconnection.bandwidthThrottling

import org.webrtc.SessionDescription
import java.util.regex.Pattern

/**
 * An abstract class which defines a strategy to limit the bandwidth consumption
 */
abstract class AbstractBandwidthThrottlingStrategy {

    /**
     * Defines which [Track] the strategy should throttle bandwidth to.
     * [Track.VIDEO] by default.
     */
    open fun trackToThrottle(): Track = Track.VIDEO

    /**
     * Defines the maximum bandwidth allowed
     * @return an integer expressing the allowed bandwidth expressed in kbps
     */
    abstract fun maxBandwidth(): Int

    /**
     * Caps the b=AS value of one track section in kbps. Example: with maxBandwidth() 500,
     * "b=AS:800" becomes "b=AS:500" while "b=AS:300" stays. A null track returns the description
     * unchanged.
     */
    private fun sdpMaxBw(
        sessionDescription: SessionDescription,
        track: String?
    ): SessionDescription {
        if (track == null) return sessionDescription

        val asPattern = Pattern.compile("b=AS:\\d+")
        val matcher = asPattern.matcher(track)
        val description = if (matcher.find()) {
            val found = matcher.group()
            val intValue = found.substringAfterLast(":").toInt()
            // An existing cap at or below the limit is kept, so the limit only ever lowers
            // bandwidth.
            if (intValue <= maxBandwidth()) return sessionDescription

            val lineToOverride = "b=AS:${maxBandwidth()}"
            sessionDescription.description.replace(found, lineToOverride)
        } else {
            // With no b=AS line, one is added right after the whole track text.
            val lineToOverride = "${track}b=AS:${maxBandwidth()}\r\n"
            sessionDescription.description.replace(track, lineToOverride)
        }
        return SessionDescription(sessionDescription.type, description)
    }

    /**
     * Handles the filtering and the overriding of the SDP lines, also taking care of
     * the encapsulation of the resulting [SessionDescription]
     */
    internal fun overrideSDPMaxBw(sessionDescription: SessionDescription): SessionDescription {
        // Pieces after the first are media sections; each is matched by the kind it starts with,
        // so the session part (whose BUNDLE group names both kinds) is never taken for one.
        val tracks = sessionDescription.description.split("m=")
        if (trackToThrottle() == Track.BOTH) {
            val audio = tracks.firstOrNull { it.startsWith(Track.AUDIO.name.lowercase()) }
            val video = tracks.firstOrNull { it.startsWith(Track.VIDEO.name.lowercase()) }
            // Audio is capped first and the result fed into the video pass, so both edits land in
            // one description.
            return sdpMaxBw(sdpMaxBw(sessionDescription, audio), video)
        } else {
            val track = tracks.firstOrNull { it.startsWith(trackToThrottle().name.lowercase()) }
            return sdpMaxBw(sessionDescription, track)
        }
    }

    enum class Track { BOTH, AUDIO, VIDEO }
}
