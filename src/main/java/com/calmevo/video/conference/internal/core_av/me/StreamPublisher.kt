/*
 * Publishes the local participant's stream into a room and keeps the publisher in step with the
 * stream's inputs. Closing the stream tears the publisher down. Any change of the audio or video
 * input, once it has settled for 100 ms, rebuilds it through restart, which unpublishes and then
 * publishes. Each publish builds a Publisher and a Capturer, binds the input flows to them in a
 * bindScope that unpublishing cancels, and hands the publisher to the room. Publisher callbacks
 * move the stream state between Open and Live, and errors drive a lazily built RetryTimer that
 * rebuilds the publisher or closes the stream with an error.
 */
package com.calmevo.video.conference.internal.core_av.me

import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Stream
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.ParticipantStream
import com.calmevo.video.conference.internal.core_av.bindStateToView
import com.calmevo.video.conference.internal.core_av.me.inputs.syncVideoInput
import com.calmevo.video.conference.toCore
import com.calmevo.video.utils.RetryTimer
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.publisher.PublisherObserver
import com.calmevo.video_core_av.publisher.PublisherState
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video.conference.internal.core_av.room.StreamAdapter
import com.calmevo.video_core_av.room.RoomState
import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

internal class StreamPublisher(
    override val stream: ParticipantStream.MutableParticipantStream,
    private val room: Room,
    private val phoneCall: PhoneCall,
    scope: CoroutineScope,
    private val retryPublish: Lazy<RetryTimer> = lazy {
        /**
         * The timer is built only on first access, so the observer callbacks check isInitialized
         * to avoid creating it just to restart or cancel it.
         */
        RetryTimer(
            RETRY_PERIOD,
            scope = scope.childScope("pubRetryBomber")
        )
    }
) : PublisherObserver, StreamAdapter {

    // A local stream has no remote subscriber, so this is always null.
    override val latestSubscriber: Subscriber? get() = null

    // Non-null only between publishStream and unpublishStream; publishStream's guard relies on it.
    override var publisher: Publisher? = null

    private var capturer: Capturer? = null

    private var bindScope: CoroutineScope? = null

    // Every flow collected here runs on the main thread and stops when dispose cancels this scope.
    private val scope = scope.childScope("capturer") + Dispatchers.Main

    init {
        logger?.info(32768, message = "Start listening on state changes of my streams")
        stream.state.filterIsInstance<Stream.State.Closed>()
            .onEach {
                logger?.debug(32768, message = "Stream=${stream} has changed state=${it}")
                unpublishStream()
            }
            .launchIn(this.scope)

        logger?.info(32768, message = "Start listening for video/audio changes on a stream")
        // Pairing both inputs means a swap of either one triggers a full restart; the 100 ms
        // debounce folds a burst of changes into one rebuild.
        combine(stream.video, stream.audio) { video, audio -> video to audio }
            .debounce(100)
            .filter { stream.state.value !is Stream.State.Closed }
            .onEach {
                logger?.info(32768, message = "Audio or Video has changed while stream is ${stream.state.value}.")
                restart()
            }
            .launchIn(this.scope)
    }

    // The lock is the object monitor, which is re-entrant, so restart can call both halves while
    // already holding it.
    private fun publishStream() = synchronized(this) {
        if (publisher != null) return@synchronized
        // Throws if the call has no local participant yet.
        val clientId = phoneCall.callParticipants.value.me!!.userId
        publisher = room.create(RoomUser(clientId)).apply { addPublisherObserver(this@StreamPublisher) }

        val video = stream.video.value
        val audio = stream.audio.value
        // An input counts as usable only if it exists and has not closed with an error; an
        // unusable input is left out of the capturer and published muted.
        val audioValid = audio != null && stream.audio.value?.state?.value !is Input.State.Closed.Error
        val videoValid = video != null && stream.video.value?.state?.value !is Input.State.Closed.Error

        capturer = capturer {
            if (videoValid) this.video = {
                // the frame provider is read from the current video input when the capturer is built
                frameProvider = stream.mutableVideo.value?.frameProvider
            }
            if (audioValid) this.audio = default()
        }
        // The Job is a child of the scope's Job, so cancelling bindScope stops only this publish's
        // bindings, while cancelling the scope stops them too.
        val bindScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
        this.bindScope = bindScope
        if (videoValid) capturer!!.bindStateToView(video!!.view, bindScope)
        capturer!!.start()
        // Bindings are made after start so their first emissions act on a running capturer.
        if (audioValid) bindAudio(audio!!, bindScope, publisher!!, capturer!!)
        if (videoValid) bindVideo(video!!, bindScope, publisher!!, capturer!!)
        // A true flag means muted. For example, valid audio with enabled=false gives audio=true,
        // valid audio with enabled=true gives false, and invalid audio always gives true.
        publisher!!.setCapturer(
            capturer!!,
            MuteStreamOption(
                audio = if (audioValid) audio?.enabled?.value == false else true,
                video = if (videoValid) video?.enabled?.value == false else true
            )
        )
        // A missing input or a null enabled value leaves the track disabled.
        capturer!!.audio?.audioEnabled = audio?.enabled?.value == true
        capturer!!.video?.videoEnabled = video?.enabled?.value == true
        room.publish(publisher!!)
    }

    private fun restart() = synchronized(this) {
        unpublishStream()
        publishStream()
    }

    // Order matters: bindings stop before the capturer is destroyed, so no collector touches a
    // destroyed capturer.
    private fun unpublishStream() = synchronized(this) {
        bindScope?.cancel()
        bindScope = null
        capturer?.destroy()
        capturer = null
        publisher?.let { room.unpublish(it) }
        publisher = null
    }

    private fun bindAudio(
        audio: Input.Audio,
        scope: CoroutineScope,
        publisher: Publisher,
        capturer: Capturer
    ) {
        audio.enabled.onEach {
            logger?.info(32768, message = "Audio enabled has changed")
            logger?.debug(32768, message = "Audio of stream=$stream isEnabled=$it")
            // The publisher takes a disable flag, so the enabled value is inverted.
            publisher.disableAudio(it.not())
            capturer.audio?.audioEnabled = it
        }.launchIn(scope)
    }

    private fun bindVideo(
        video: Input.Video,
        scope: CoroutineScope,
        publisher: Publisher,
        capturer: Capturer
    ) {
        // keep the view updated based on the current video state
        video.enabled.onEach { isVideoEnabled ->
            logger?.info(32768, message = "Video enabled has changed")
            logger?.debug(32768, message = "Video of stream=$stream isEnabled=$isVideoEnabled")
            publisher.disableVideo(isVideoEnabled.not())
            if (isVideoEnabled) capturer.resume()
            capturer.video?.videoEnabled = isVideoEnabled

            // When the video is enabled, the collector suspends until the capturer reports
            // Started. Later enabled changes queue behind that wait because onEach handles one
            // value at a time.
            if (!isVideoEnabled) video.view.value?.toCore()?.pause()
            else {
                capturer.state.first { it is Capturer.State.Started }
                video.view.value?.toCore()?.play(capturer.stream)
            }
        }.launchIn(scope)

        // keep the capturer updated based on the current video quality
        video.currentQuality.onEach {
            logger?.info(32768, message = "Video quality has changed")
            logger?.debug(32768, message = "Video quality of stream=$stream changed=$it")
            capturer.video?.frameDispatcher?.frameQuality =
                FrameQuality(
                    it.definition.width,
                    it.definition.height,
                    it.fps
                )
        }.launchIn(scope)

        video.view.onEach {
            logger?.info(32768, message = "Video view has changed")
            logger?.debug(32768, message = "Video view of stream=$stream changed=$it")
            // A view that cannot be converted is skipped.
            val core = it.toCore() ?: return@onEach

            // The new view is paused first, and after the capturer starts the current view value
            // is played. That may be a newer view than the one that triggered this update.
            core.pause()
            capturer.state.first { it is Capturer.State.Started }
            video.view.value?.toCore()?.play(capturer.stream)
        }.launchIn(scope)

        // Only internal cameras get their input synced to the capturer.
        if (video is Input.Video.Camera.Internal) capturer.syncVideoInput(ContextRetainer.context, video)
    }

    // publishes again only while the stream is open
    suspend fun restartStream() {
        // Running in the scope's context keeps this on the main thread and fails with cancellation
        // once dispose has cancelled the scope.
        withContext(scope.coroutineContext) {
            if (stream.state.value !is Stream.State.Open) return@withContext

            // Unpublishing first lets publishStream pass its guard and build a new publisher.
            unpublishStream()
            publishStream()
        }
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
        // A successful add resets a retry timer that is already running; nothing happens if no
        // error has occurred yet.
        retryPublish.takeIf { it.isInitialized() }?.value?.restart()
    }

    override fun onLocalPublisherConnected(publisher: Publisher, isAttached: Boolean) {
        // a closed stream keeps its state
        if (stream.state.value is Stream.State.Closed) return

        // Attached maps to Live and otherwise to Open.
        stream.state.value = if (isAttached) Stream.State.Live else Stream.State.Open
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        logger?.info(32768, message = "There has been an error with the stream. Will try to recover.")
        logger?.debug(32768, message = "There has been an error=$reason with the stream=${stream}. Will try to recover=$MAX_RETRY times.")
        // Errors raised while the room is reconnecting start no retry.
        if (room.roomState == RoomState.RECONNECTING) return
        // The callback receives an attempt value, and the code treats 0 as the end of the retries:
        // it closes the stream with the error reason instead of rebuilding.
        retryPublish.value.start { attempt ->
            logger?.debug(32768, message = "Stream=${stream} recover attempt=$attempt")
            if (attempt == 0L) {
                logger?.error(32768, message = "There has been an error with the stream. No more retries left.")
                stream.state.value = Stream.State.Closed.Error(reason)
                return@start
            }
            restart()
        }
    }

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {}
    override fun onLocalPublisherAudioMuted(publisher: Publisher, mute: Boolean) {}
    override fun onLocalPublisherVideoMuted(publisher: Publisher, mute: Boolean) {}

    override fun dispose() {
        logger?.info(32768, message = "Stream has been disposed")
        logger?.debug(32768, message = "Stream=${stream} has been closed and disposed")
        // Cancels the timer only if one was ever built.
        retryPublish.takeIf { it.isInitialized() }?.value?.cancel()

        // The view stops playing and is detached before the publisher is torn down.
        stream.video.value?.view?.let { view ->
            view.value?.toCore()?.stop()
            view.value = null
        }

        stream.close()
        unpublishStream()
        // Cancelling last also stops the init collectors and any bindings left in child scopes.
        scope.cancel()
    }

    companion object {
        /**
         * This works out to 300 and is used only in the debug message text.
         */
        private const val MAX_RETRY = (60000 / 200).toLong()
        private const val RETRY_PERIOD = 300L
    }
}
