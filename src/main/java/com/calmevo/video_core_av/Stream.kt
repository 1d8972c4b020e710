/*
 * Models one audio/video stream: its identity, what media it carries, and its mute state. Muting
 * enables or disables the tracks of the wrapped WebRTC MediaStream and then records the flag. An
 * optional remote stream can block local mute changes, and equality depends only on streamId.
 */
package com.calmevo.video_core_av

import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_core_av.utils.extensions.blockingCall
import org.webrtc.MediaStream
import java.util.UUID

open class Stream internal constructor(remote: Stream? = null) {

    /**
     * Each new Stream gets a random UUID; copy() overwrites it, so a copy equals its source.
     */
    var streamId: String = UUID.randomUUID().toString()
        internal set
    var attributes: Map<String, Any?>? = null
        internal set
    var roomUser: RoomUser? = null
        internal set

    var hasAudio: Boolean = true
        internal set
    var hasVideo: Boolean = true
        internal set
    var hasData: Boolean = false
        internal set
    var isBroadcast: Boolean = false
        internal set
    var isScreenshare: Boolean = false
        internal set

    var mediaStream: MediaStream? = null

    /**
     * While this remote stream is muted for a kind of media, setAudioEnabled and setVideoEnabled
     * refuse any change to that kind.
     */
    internal var remote: Stream? = remote

    val hasMediaStream get() = mediaStream != null

    var isAudioMuted = false
        @JvmName("setAudioMutedFlag") internal set

    var isVideoMuted = false
        @JvmName("setVideoMutedFlag") internal set

    /**
     * Writing it mutes or unmutes the audio tracks as [setAudioEnabled] does.
     */
    internal var audioEnabled: Boolean
        get() = !isAudioMuted
        set(value) { setAudioEnabled(value) }

    internal var videoEnabled: Boolean
        get() = !isVideoMuted
        set(value) { setVideoEnabled(value) }

    /**
     * The copy gets neither mediaStream nor remote, so copying the mute state sets only the flags
     * and touches no tracks.
     */
    fun copy() = Stream().apply {
        streamId = this@Stream.streamId
        roomUser = this@Stream.roomUser
        attributes = this@Stream.attributes
        hasAudio = this@Stream.hasAudio
        hasVideo = this@Stream.hasVideo
        hasData = this@Stream.hasData
        isScreenshare = this@Stream.isScreenshare
        isBroadcast = this@Stream.isBroadcast
        setAudioMuted(this@Stream.isAudioMuted)
        setVideoMuted(this@Stream.isVideoMuted)
    }

    /**
     * Two streams are equal only when they are the exact same class and share a streamId; the
     * other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Stream

        if (streamId != other.streamId) return false

        return true
    }

    override fun hashCode(): Int {
        return streamId.hashCode()
    }

    /**
     * Returns false and changes nothing when the stream has no audio or the remote audio is muted.
     * For example, hasAudio=true and remote.isAudioMuted=true gives false.
     */
    fun setAudioEnabled(enabled: Boolean): Boolean {
        if (!hasAudio || remote?.isAudioMuted == true) return false
        setAudioMuted(!enabled)
        return true
    }

    internal fun setAudioMuted(value: Boolean) {
        // With a null mediaStream, no track is touched and only the flag changes.
        blockingCall {
            mediaStream?.audioTracks?.forEach { it?.setEnabled(!value) }
        }
        isAudioMuted = value
    }

    fun setVideoEnabled(enabled: Boolean): Boolean {
        if (!hasVideo || remote?.isVideoMuted == true) return false
        setVideoMuted(!enabled)
        return true
    }

    /**
     * Same order as setAudioMuted: first the video tracks, then the flag.
     */
    internal fun setVideoMuted(value: Boolean) {
        blockingCall {
            mediaStream?.videoTracks?.forEach { it?.setEnabled(!value) }
        }
        isVideoMuted = value
    }

    override fun toString(): String = "Stream(streamId='$streamId', attributes=$attributes, roomUser=$roomUser, hasAudio=$hasAudio, hasVideo=$hasVideo, hasData=$hasData, isBroadcast=$isBroadcast" +
            " isScreenshare=$isScreenshare isAudioMuted=$isAudioMuted, isVideoMuted=$isVideoMuted)"
}
