/*
 * Ties one remote participant's stream to core subscribers: a collector on the stream state
 * subscribes when it turns Open and unsubscribes on any other state except Live. Subscriber
 * callbacks then feed mute flags, video quality, connection state and errors back into the
 * stream's audio and video inputs and its state. The subscriber list is shared and locked by
 * subscribe, unsubscribeAll, dispose and latestSubscriber. Video views are played on a
 * Default-dispatcher scope, and errors resubscribe through a lazily built retry timer.
 */
package com.calmevo.video.conference.internal.core_av.others

import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Stream as ConferenceStream
import com.calmevo.video.conference.internal.ParticipantStream
import com.calmevo.video.conference.internal.core_av.others.inputs.OtherAudioInput
import com.calmevo.video.conference.internal.core_av.others.inputs.OtherVideoInput
import com.calmevo.video.conference.toCore
import com.calmevo.video.utils.RetryTimer
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.room.Room
import com.calmevo.video.conference.internal.core_av.room.StreamAdapter
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.subscriber.SubscriberObserver
import com.calmevo.video_core_av.subscriber.SubscriberState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import java.util.Collections

internal class ConferenceStreamObserver(
    override val stream: ParticipantStream.ReadOnlyParticipantStream,
    private val coreStream: Stream,
    private val room: Room,
    private val scope: CoroutineScope,
    private val retrySubscribe: Lazy<RetryTimer> = lazy {
        /**
         * Being Lazy, the timer and its scope come into being only on the first error; the other
         * callbacks check isInitialized so they never create it.
         */
        RetryTimer(Long.MAX_VALUE, scope = scope.childScope("subRetryBomber"))
    }
) : SubscriberObserver, StreamAdapter {

    // Always null, since this adapter only receives a remote stream.
    override val publisher: Publisher? get() = null

    companion object;

    // Newest subscriber sits at index 0; every read and write happens inside synchronized(actors).
    private val actors = Collections.synchronizedList(mutableListOf<Subscriber>())

    // Runs the view play and pause work on Dispatchers.Default rather than on the callback's
    // thread.
    private val subscriberScope = scope.childScope("subscriber") + Dispatchers.Default

    // Collector of the current video input's view flow, replaced on each subscribe.
    private var viewJob: Job? = null

    init {
        logger?.info(32768, message = "Start listening on state changes of other stream")
        // Live is filtered out because this class sets it itself on connect; letting it through
        // would hit the else branch and unsubscribe the subscriber that just connected.
        stream.state.filter { it !is ConferenceStream.State.Live }.onEach {
            logger?.debug(32768, message = "Stream=$stream has changed state=$it")
            when (it) {
                is ConferenceStream.State.Open -> subscribe()
                else -> unsubscribeAll()
            }
        }.launchIn(scope)
    }

    // Index 0 is the most recent, because subscribe inserts at the front.
    override val latestSubscriber: Subscriber? get() = synchronized(actors) { actors.firstOrNull() }

    private fun unsubscribeAll() {
        synchronized(actors) {
            // The predicate returns true for every subscriber, so the list is emptied while each
            // is detached and unsubscribed; removeAll is true only if the list was non-empty, so a
            // second call does nothing.
            if (actors.removeAll {
                    it.removeSubscribeObserver(this)
                    room.unsubscribe(it)
                    true
                }) {
                (stream.video.value as? OtherVideoInput)?.view?.let {
                    // Pauses the old renderer before the view is dropped, so it stops showing the
                    // old stream.
                    it.value?.toCore()?.pause()
                    it.value = null
                }

                stream.audio.value = null
                stream.video.value = null
            }
        }
    }

    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        // A subscriber added after an error restarts the existing timer.
        if (retrySubscribe.isInitialized()) retrySubscribe.value.restart()
        subscriberScope.launch {
            (stream.video.value as? OtherVideoInput)?.view?.value?.toCore()?.play(subscriber.stream)
        }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        logger?.info(32768, message = "Audio enabled has changed")
        logger?.debug(32768, message = "Audio of stream=$stream isEnabled=${muted.not()}")
        (stream.audio.value as? OtherAudioInput)?.enabled?.value = muted.not()
    }

    override fun onLocalSubscriberChangedVideoQuality(
        subscriber: Subscriber,
        width: Int,
        height: Int,
        frameRate: Int
    ) {
        logger?.info(32768, message = "Video quality has changed")
        val input = (stream.video.value as? OtherVideoInput) ?: return
        input.currentQuality.value =
            Input.Video.Quality(Input.Video.Quality.Definition.create(width, height), frameRate.toInt())
        logger?.debug(32768, message = "Video quality of stream=$stream changed=${input.currentQuality.value}")
    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
        // Once Closed, later connect callbacks cannot reopen the stream.
        if (stream.state.value is ConferenceStream.State.Closed) return

        // Callbacks from a disposed or failed subscriber are ignored;
        // onLocalSubscriberStateChanged disposes in that case.
        if (subscriber.state != SubscriberState.DISPOSED && subscriber.state != SubscriberState.FAILED) {
            if (connected) stream.state.value = ConferenceStream.State.Live
            else stream.state.value = ConferenceStream.State.Closed
        }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        logger?.info(32768, message = "There has been an error with the stream. Will try to recover.")
        logger?.debug(32768, message = "There has been an error=$reason with the stream=$stream. Will try to recover=${Long.MAX_VALUE} times.")
        retrySubscribe.value.start { attempt ->
            logger?.debug(32768, message = "Stream=$stream recover attempt=$attempt")
            // Attempt 0 means retries ran out: Closed.Error reaches the init collector, which
            // calls unsubscribeAll.
            if (attempt == 0L) {
                logger?.error(32768, message = "There has been an error with the stream. No more retries left.")
                stream.state.value = ConferenceStream.State.Closed.Error(reason)
            } else {
                resubscribe()
            }
        }
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {}

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        if (state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) dispose()
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        logger?.info(32768, message = "Video enabled has changed")
        logger?.debug(32768, message = "Video of stream=$stream isEnabled=${muted.not()}")
        (stream.video.value as? OtherVideoInput)?.enabled?.value = muted.not()
    }

    private fun resubscribe() {
        // The old subscriber is detached and its inputs cleared first, so the list ends up holding
        // only the new one.
        unsubscribeAll()
        subscribe()
    }

    private fun subscribe() {
        synchronized(actors) {
            // Stops the previous view collector so it no longer plays the old subscriber's stream.
            viewJob?.cancel()
            val subscriber: Subscriber = room.create(coreStream)
            subscriber.addSubscribeObserver(this)
            stream.audio.value = if (coreStream.hasAudio) OtherAudioInput(coreStream, subscriber) else null
            stream.video.value = if (coreStream.hasVideo) {
                val video = OtherVideoInput.create(coreStream, subscriber)
                // On every new view, the stream is paused and then played with this subscriber's
                // stream; a null view is skipped.
                viewJob = video.view.onEach {
                    logger?.info(32768, message = "Video view has changed")
                    logger?.debug(32768, message = "Video view of stream=${video.stream} changed=$it")
                    val externalView = it.toCore() ?: return@onEach
                    subscriberScope.launch {
                        externalView.pause()
                        externalView.play(subscriber.stream)
                    }
                }.launchIn(scope)
                video
            } else null
            // The inputs are assigned before this call, so callbacks that read stream.audio or
            // stream.video see the new inputs.
            room.subscribe(subscriber)
            // newest subscriber first
            actors.add(0, subscriber)
        }
    }

    override fun dispose() {
        synchronized(actors) {
            logger?.info(32768, message = "Stream has been disposed")
            logger?.debug(32768, message = "Stream=$stream has been closed and disposed")
            // The timer is cancelled only if an error ever created it.
            if (retrySubscribe.isInitialized()) retrySubscribe.value.cancel()
            (stream.video.value as? OtherVideoInput)?.view?.let { sharedFlow ->
                sharedFlow.value?.toCore()?.stop()
                sharedFlow.value = null
            }
            stream.close()
            // Cancelling scope ends the init state collector and the view collector, both of which
            // were launched in it.
            scope.coroutineContext.cancel()
        }
    }
}
