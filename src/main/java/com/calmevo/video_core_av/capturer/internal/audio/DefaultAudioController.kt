package com.calmevo.video_core_av.capturer.internal.audio

import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.capturer.audio.AudioController
import com.calmevo.video_core_av.capturer.audio.dispatcher.AudioDispatcher

/**
 * Either dependency may be null; calls on a null dispatcher are skipped, and without a stream
 * audioEnabled is just the stored flag.
 */
internal class DefaultAudioController(override val audioDispatcher: AudioDispatcher?, private val stream: Stream?) : AudioController {

    // When a stream is attached its mute state wins over the locally stored flag
    override var audioEnabled: Boolean = true
        get() = stream?.let { runCatching { !it.isAudioMuted }.getOrDefault(false) } ?: field
        set(value) {
            // If reading the stream's mute state throws, the getter reports disabled instead of
            // this field.
            field = value
            stream?.audioEnabled = value
        }

    override fun onDispose() { audioDispatcher?.dispose() }

    override fun onInit() {
        val isAudioEnabled = audioEnabled
        audioDispatcher?.init()
        // Re-apply a disabled state once the dispatcher has been initialized
        if (!isAudioEnabled) audioEnabled = false
    }

    override fun onStart() { audioDispatcher?.start() }

    override fun onStop() { audioDispatcher?.stop() }
}
