/*
 * Adds one audio track, backed by a shared audio source, to a media stream and tears both down
 * again. The source and the track are created lazily, so nothing is built until init first adds
 * the track. Sources are kept in MediaSourceCache under the dispatcher id, and dispose evicts and
 * disposes the source from there. Start and stop do nothing, so the track's presence in the stream
 * is the only effect.
 */
package com.calmevo.video_core_av.capturer.internal.audio.dispatcher

import com.calmevo.video_core_av.capturer.audio.dispatcher.AudioDispatcher
import com.calmevo.video_core_av.capturer.internal.video.utils.MediaSourceCache
import com.calmevo.video_core_av.peerconnection.emptyMediaConstraints
import com.calmevo.video_core_av.utils.extensions.executeBlocking
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory

class StreamAudioDispatcher(
    identifier: String,
    private val mediaStream: MediaStream,
    private val peerConnectionFactory: PeerConnectionFactory
) : AudioDispatcher {

    /**
     * The id is both the track id and the cache key, so dispatchers built with the same identifier
     * reuse one cached source.
     */
    override val id: String = "ARDAMSa_$identifier"

    override var state: AudioDispatcher.State = AudioDispatcher.State.UNINITIALIZED

    // Reuses a cached source for this id, otherwise creates and caches a new one
    private val audioSource: AudioSource by lazy {
        (MediaSourceCache.getSource(id) as? AudioSource) ?: run {
            peerConnectionFactory.createAudioSource(
                emptyMediaConstraints(false)
            ).also { MediaSourceCache.putSource(id, it) }
        }
    }

    private val audioTrack: AudioTrack by lazy {
        peerConnectionFactory.createAudioTrack(id, audioSource)
    }

    override fun init() = executeBlocking {
        // Any state other than UNINITIALIZED makes init a no-op, so the track is added at most
        // once.
        if (state != AudioDispatcher.State.UNINITIALIZED) return@executeBlocking
        mediaStream.addTrack(audioTrack)
        state = AudioDispatcher.State.INITIALIZED
    }

    override fun start() {}

    override fun stop() {}

    override fun dispose(): Unit = executeBlocking {
        // Returning here before init keeps dispose from creating the lazy track only to destroy
        // it, and a second dispose does nothing.
        if (state == AudioDispatcher.State.UNINITIALIZED || state == AudioDispatcher.State.DISPOSED) return@executeBlocking
        state = AudioDispatcher.State.DISPOSED
        // Each step runs in its own runCatching, so a failure while removing the track still lets
        // the source be evicted.
        runCatching { mediaStream.audioTracks.remove(audioTrack); audioTrack.dispose() }
        runCatching { MediaSourceCache.removeSource(id)?.dispose() }
    }
}
