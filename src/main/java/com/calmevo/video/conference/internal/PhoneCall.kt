/*
 * Models a call as a connection state machine plus a set of flows for server id, participants,
 * preferred type, recording, timing, inputs, whiteboard, shared folder and effects. The sealed
 * base owns the state and its transitions, while its subclasses supply every part through abstract
 * properties. The direct call and the link call take the mutable flows as constructor properties.
 * They expose those same objects through read-only interface types, so internal code writes
 * through the call-prefixed properties and outside callers only observe. By default the shared
 * folder and whiteboard are built from the call's own participants flow, so they follow one
 * participant list.
 */
package com.calmevo.video.conference.internal

import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipants
import com.calmevo.video.conference.Effects
import com.calmevo.video.conference.Inputs
import com.calmevo.video.sharedfolder.SharedFolder
import com.calmevo.video.sharedfolder.internal.CallSharedFolder
import com.calmevo.video.whiteboard.Whiteboard
import com.calmevo.video.whiteboard.internal.DefaultWhiteboard
import com.calmevo.video_utils.MutableSharedStateFlow
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal sealed class PhoneCall(
    id: String,
    serverId: MutableSharedFlow<String>,
    participants: MutableStateFlow<PhoneCallParticipants>,
    preferredType: MutableStateFlow<Call.PreferredType>,
    recording: MutableStateFlow<Call.Recording>,
    time: CallTimes,
    inputs: ConferenceInputs,
    whiteboard: DefaultWhiteboard,
    sharedFolder: CallSharedFolder,
    effects: ConferenceEffects
) : Call {

    /**
     * In both subclasses this defaults to a replay of one, so a collector that starts after the id
     * arrives still gets the latest id.
     */
    abstract val callServerId: MutableSharedFlow<String>

    abstract override val id: String

    abstract val callParticipants: MutableStateFlow<PhoneCallParticipants>

    abstract val callInputs: ConferenceInputs

    abstract val callPreferredType: MutableStateFlow<Call.PreferredType>

    abstract val callRecording: MutableStateFlow<Call.Recording>

    abstract val callTime: CallTimes

    abstract val callSharedFolder: CallSharedFolder

    abstract val callWhiteboard: DefaultWhiteboard

    abstract val callEffects: ConferenceEffects

    /**
     * Every call starts Disconnected, and connect and end below are the only transitions shown
     * here.
     */
    override val state: MutableSharedStateFlow<Call.State> = MutableSharedStateFlow(Call.State.Disconnected)

    override fun connect() {
        // Connecting is reached only from Disconnected, so a second connect while connecting or
        // connected does nothing.
        if (state.value != Call.State.Disconnected) return
        state.value = Call.State.Connecting
    }

    override fun end() {
        // Any state other than Disconnecting or a Disconnected.Ended value moves to Disconnecting,
        // so repeated end calls do not re-emit.
        if (state.value !is Call.State.Disconnecting && state.value !is Call.State.Disconnected.Ended)
            state.value = Call.State.Disconnecting
    }

    override fun toString(): String {
        // Interpolates the participants flow object itself rather than its current value, while
        // the state is read through value.
        return "PhoneCall(participants=$callParticipants, id='$id', state=${state.value})"
    }

    /**
     * Each recording kind is a singleton object whose state starts Stopped, so that state is
     * shared by every call that references the same object.
     */
    sealed class BaseRecording : Call.Recording {
        override val state: MutableSharedStateFlow<Call.Recording.State> = MutableSharedStateFlow(Call.Recording.State.Stopped)

        object NeverRecording: BaseRecording() {
            override val type: Call.Recording.Type
                get() = Call.Recording.Type.Never
        }

        object OnConnectRecording: BaseRecording() {
            override val type: Call.Recording.Type
                get() = Call.Recording.Type.OnConnect
        }

        object OnDemandRecording: BaseRecording() {
            override val type: Call.Recording.Type
                get() = Call.Recording.Type.OnDemand
        }
    }

    /**
     * Max duration and remaining stay null until set, and elapsed starts at zero. Callers may pass
     * their own flows so the timing can be driven from outside.
     */
    class CallTimes(
        maxDuration: MutableStateFlow<Long?> = MutableStateFlow(null),
        remaining: MutableStateFlow<Long?> = MutableStateFlow(null),
        elapsed: MutableStateFlow<Long> = MutableStateFlow(0L)
    ) : Call.Time {
        override val maxDuration: MutableStateFlow<Long?> = maxDuration
        override val remaining: MutableStateFlow<Long?> = remaining
        override val elapsed: MutableStateFlow<Long> = elapsed
    }

    /**
     * As a data class, its equality and hashing cover every constructor property, including the
     * flow objects, not just the id. When omitted, it gets a random UUID id, the current date as
     * creation date, an audio-only preference and never-recording.
     */
    data class DirectPhoneCall(
        override val id: String = UUID.randomUUID().toString(),
        override val callServerId: MutableSharedFlow<String> = MutableSharedFlow(replay = 1),
        override val creationDate: Date = Date(),
        override val callParticipants: MutableStateFlow<PhoneCallParticipants>,
        override val callInputs: ConferenceInputs,
        override val callSharedFolder: CallSharedFolder = CallSharedFolder(callParticipants),
        override val callWhiteboard: DefaultWhiteboard = DefaultWhiteboard(callParticipants),
        override val callPreferredType: MutableStateFlow<Call.PreferredType> = MutableStateFlow(Call.PreferredType.audioOnly()),
        override val callRecording: MutableStateFlow<Call.Recording> = MutableStateFlow(BaseRecording.NeverRecording),
        override val callTime: CallTimes = CallTimes(),
        override val callEffects: ConferenceEffects = ConferenceEffects()
    ) : PhoneCall(id, callServerId, callParticipants, callPreferredType, callRecording, callTime, callInputs, callWhiteboard, callSharedFolder, callEffects) {
        /**
         * Each getter returns the same object as its call-prefixed property, typed as the public
         * interface.
         */
        override val effects: Effects get() = callEffects
        override val inputs: Inputs get() = callInputs
        override val participants: StateFlow<CallParticipants> get() = callParticipants
        override val preferredType: StateFlow<Call.PreferredType> get() = callPreferredType
        override val recording: StateFlow<Call.Recording> get() = callRecording
        override val serverId: SharedFlow<String> get() = callServerId
        override val sharedFolder: SharedFolder get() = callSharedFolder
        override val time: Call.Time get() = callTime
        override val whiteboard: Whiteboard get() = callWhiteboard

        /**
         * Overrides the generated data-class toString so the output keeps the base format instead
         * of listing every property.
         */
        override fun toString(): String = super.toString()
    }

    /**
     * Same structure and defaults as the direct call, plus a required url, and it also implements
     * Call.Link.
     */
    data class LinkPhoneCall(
        override val id: String = UUID.randomUUID().toString(),
        override val callServerId: MutableSharedFlow<String> = MutableSharedFlow(replay = 1),
        override val creationDate: Date = Date(),
        override val url: String,
        override val callParticipants: MutableStateFlow<PhoneCallParticipants>,
        override val callInputs: ConferenceInputs,
        override val callSharedFolder: CallSharedFolder = CallSharedFolder(callParticipants),
        override val callWhiteboard: DefaultWhiteboard = DefaultWhiteboard(callParticipants),
        override val callPreferredType: MutableStateFlow<Call.PreferredType> = MutableStateFlow(Call.PreferredType.audioOnly()),
        override val callRecording: MutableStateFlow<Call.Recording> = MutableStateFlow(BaseRecording.NeverRecording),
        override val callTime: CallTimes = CallTimes(),
        override val callEffects: ConferenceEffects = ConferenceEffects()
    ) : PhoneCall(id, callServerId, callParticipants, callPreferredType, callRecording, callTime, callInputs, callWhiteboard, callSharedFolder, callEffects), Call.Link {
        override val effects: Effects get() = callEffects
        override val inputs: Inputs get() = callInputs
        override val participants: StateFlow<CallParticipants> get() = callParticipants
        override val preferredType: StateFlow<Call.PreferredType> get() = callPreferredType
        override val recording: StateFlow<Call.Recording> get() = callRecording
        override val serverId: SharedFlow<String> get() = callServerId
        override val sharedFolder: SharedFolder get() = callSharedFolder
        override val time: Call.Time get() = callTime
        override val whiteboard: Whiteboard get() = callWhiteboard

        /**
         * Delegates for the same reason as the direct call, so both call types print alike.
         */
        override fun toString(): String = super.toString()
    }
}
