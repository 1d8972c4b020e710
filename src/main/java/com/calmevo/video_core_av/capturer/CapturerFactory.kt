package com.calmevo.video_core_av.capturer

import android.content.Intent
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.audio.dispatcher.AudioDispatcher
import com.calmevo.video_core_av.capturer.internal.CapturerImpl
import com.calmevo.video_core_av.capturer.internal.audio.DefaultAudioController
import com.calmevo.video_core_av.capturer.internal.audio.dispatcher.StreamAudioDispatcher
import com.calmevo.video_core_av.capturer.internal.video.DefaultVideoController
import com.calmevo.video_core_av.capturer.internal.video.dispatcher.WebRtcFrameDispatcher
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.screen.ScreenFrameProvider
import com.calmevo.video_core_av.utils.DeviceQuirks
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_core_av.utils.extensions.blocking
import com.calmevo.video_utils.ContextRetainer

/**
 * Class used to create a capturer
 */
data class CapturerFactory(
    var video: (Video.() -> Unit)?,
    var audio: (Audio.() -> Unit)?
) {

    /**
     * Creates the factory and applies the given configuration block to it
     */
    constructor(block: CapturerFactory.() -> Unit) : this(null, null) {
        // Runs after both blocks are reset to null, so the block may assign video and audio.
        block(this)
    }

    /**
     * Data class to hold the video configuration
     * @param frameProvider FrameProvider to use to produce the video frames
     * @param frameDispatcher FrameDispatcher which dispatches the frames produced by the FrameProvider
     */
    public data class Video(
        public var frameProvider: FrameProvider? = null,
        public var frameDispatcher: FrameDispatcher? = null
    )

    /**
     * Data class to hold the audio configuration
     * @param audioDispatcher AudioDispatcher which dispatches the audio recorded
     */
    public data class Audio(
        public var audioDispatcher: AudioDispatcher? = null
    )

    /**
     * Set a screen frame provider on the Video object
     * @param permissionResult The intent holding the screen capture permission result
     */
    public fun screen(permissionResult: Intent): Video.() -> Unit = { frameProvider = ScreenFrameProvider.get(ContextRetainer.context, permissionResult) }

    /**
     * Set a camera frame provider on the Video object
     */
    public fun camera(): Video.() -> Unit = { frameProvider = CameraFrameProvider.get(ContextRetainer.context) }

    /**
     * Set an application frame provider on the Video object
     */
    public fun application(): Video.() -> Unit = { frameProvider = ApplicationFrameProvider.get(ContextRetainer.context) }

    /**
     * Set default configuration on the Audio object
     */
    public fun default(): Audio.() -> Unit = { }

    fun create(): Capturer {
        // Each call applies the stored blocks to fresh Video and Audio objects; a null block
        // leaves their defaults, all null.
        val video = Video().apply { this@CapturerFactory.video?.invoke(this) }
        val audio = Audio().apply { this@CapturerFactory.audio?.invoke(this) }
        val frameProvider = video.frameProvider
        // Without a frame provider, every audio-only capturer gets the same id, taken from the
        // Audio class hash.
        val streamId = frameProvider?.hashCode()?.toString() ?: Audio::class.java.hashCode().toString()
        val factory = blocking { WebRtcEnvironment.peerConnectionFactory }
        val stream = Stream()
        // Must be set before the dispatchers below, which dereference mediaStream with !!.
        blocking { stream.mediaStream = factory.createLocalMediaStream("mediaStream${stream.streamId}$streamId") }

        val videoController = frameProvider?.run {
            val isHeadset = DeviceQuirks.isKnownHeadset
            // Known headsets mark even camera frames as screencast.
            val isScreencast = isHeadset || this is ScreenFrameProvider || this is ApplicationFrameProvider
            // If building the dispatcher throws, the controller receives null instead of create()
            // failing.
            val frameDispatcher = runCatching {
                (video.frameDispatcher ?: WebRtcFrameDispatcher(streamId, stream.mediaStream!!, isScreencast, factory))
            }.getOrNull()
            DefaultVideoController(this, frameDispatcher, stream)
        }

        // An audio controller is created only when an audio configuration was given
        val audioController = if (this.audio != null) {
            // Here audio is the local Audio object, which is never null; the check above tests the
            // configured block.
            val audioDispatcher = audio.audioDispatcher ?: StreamAudioDispatcher(streamId, stream.mediaStream!!, factory)
            DefaultAudioController(audioDispatcher, stream)
        } else null

        // The video controller is null when no provider was set; the audio controller when no
        // audio block was given.
        return CapturerImpl(stream, videoController, audioController)
    }
}
