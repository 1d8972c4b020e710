/*
 * Turns a call's inputs and the local participant's streams into flows for the call screen. Each
 * public extension uses flatMapLatest, so a newer upstream value cancels the inner flow built for
 * the older one. The FlowCollector helpers re-emit every value of a call's or participant's flow,
 * and the private Flow classes map or filter each source value as it is collected. isInputActive
 * chains the available inputs, the first input of the type, that input's state, and then an Active
 * check.
 */
package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Stream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Maps a call's inputs and streams to what the call screen shows.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal object InputMapper {

    /**
     * True while the first available input of [type] is active.
     */
    fun <T : Input> Call.isInputActive(type: Class<T>): Flow<Boolean> =
        InputMapperIsInputActiveMap2(InputMapperIsInputActiveMap1(inputs.availableInputs, type).flatMapLatest { flow<Input.State?> { inputStateFlow(it) } })

    /**
     * The first audio input of the latest call.
     */
    fun Flow<Call>.toAudioInput(): Flow<Input.Audio> =
        InputMapperToAudioInputMapNotNull1(flatMapLatest { flow<Set<Input>> { audioInputs(it) } })

    /**
     * The stream lists of the latest me.
     */
    fun Flow<CallParticipant.Me>.toCameraStreamAudio(): Flow<List<Stream>> =
        flatMapLatest { flow<List<Stream>> { cameraStreamAudio(it) } }
}

// Emits the first input of the requested type, or null when the set holds none
private class InputMapperIsInputActiveMap1<T : Input>(
    private val source: Flow<Set<Input>>,
    private val type: Class<T>
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        source.collect(object : FlowCollector<Set<Input>> {
            override suspend fun emit(value: Set<Input>) {
                // isInstance followed by cast keeps the result typed as T; a set with no match
                // emits null rather than nothing, and that null later reads as inactive.
                return collector.emit(value.firstOrNull { type.isInstance(it) }?.let { type.cast(it) })
            }
        })
    }
}

internal suspend fun FlowCollector<Input.State?>.inputStateFlow(input: Input?) {
    // A null input becomes a one-value flow of null, so isInputActive reports false while no input
    // of the type is available.
    emitAll(input?.state ?: flowOf(null))
}

private class InputMapperIsInputActiveMap2(private val source: Flow<Input.State?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(object : FlowCollector<Input.State?> {
            override suspend fun emit(value: Input.State?) {
                // Any state other than Active, null included, maps to false.
                collector.emit(value is Input.State.Active)
            }
        })
    }
}

internal suspend fun FlowCollector<Set<Input>>.audioInputs(call: Call) {
    emitAll(call.inputs.availableInputs)
}

private class InputMapperToAudioInputMapNotNull1(private val source: Flow<Set<Input>>) : Flow<Input.Audio> {
    override suspend fun collect(collector: FlowCollector<Input.Audio>) {
        source.collect(object : FlowCollector<Set<Input>> {
            override suspend fun emit(value: Set<Input>) {
                val destination: MutableList<Input.Audio> = ArrayList()
                for (element in value) {
                    if (element is Input.Audio) destination.add(element)
                }
                // A set holding no Input.Audio emits nothing, so the flow keeps its last audio
                // input instead of dropping to null.
                destination.firstOrNull()?.let {
                    return collector.emit(it)
                }
            }
        })
    }
}

internal suspend fun FlowCollector<List<Stream>>.cameraStreamAudio(me: CallParticipant.Me) {
    emitAll(me.streams)
}
