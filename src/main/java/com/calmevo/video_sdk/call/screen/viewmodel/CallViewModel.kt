package com.calmevo.video_sdk.call.screen.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.CallParticipants
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.sharedfolder.SharedFile
import com.calmevo.video.whiteboard.Whiteboard
import com.calmevo.video_common_ui.CallUI
import com.calmevo.video_common_ui.CollaborationViewModel.Configuration
import com.calmevo.video_common_ui.mapper.InputMapper.toAudioInput
import com.calmevo.video_extension_audio.extensions.AudioOutputConnectionError
import com.calmevo.video_extension_audio.extensions.disposeAndRemoveObservers
import com.calmevo.video_extension_audio.extensions.startWithDefaults
import com.calmevo.video_sdk.call.mapper.IsAudioVideoMapFlow
import com.calmevo.video_sdk.call.mapper.IsMyCameraEnabledFlatMap1
import com.calmevo.video_sdk.call.mapper.IsMyCameraEnabledFlatMap2
import com.calmevo.video_sdk.call.mapper.IsMyCameraEnabledFlatMap3
import com.calmevo.video_sdk.call.mapper.IsMyCameraEnabledMapFlow
import com.calmevo.video_sdk.call.mapper.IsMyMicEnabledFlatMap1
import com.calmevo.video_sdk.call.screen.model.CallStateUi
import com.calmevo.video_sdk.call.screen.model.CallUiState
import com.calmevo.video_sdk.call.screen.model.UserMessage
import com.calmevo.video_sdk.call.stream.model.StreamUi
import com.calmevo.video_sdk.call.viewmodel.BaseViewModel
import com.privator.android_audiosession.router.SystemCallRoutingException
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.sounds.CallSound
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The call screen's view model: the conference's latest call, mapped to what the call screen
 * shows, and the call's actions (answer, end, mic and camera toggles).
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class CallViewModel(configure: suspend () -> Configuration) : BaseViewModel<CallUiState>(configure) {

    private val call: StateFlow<Call?> = conference.flatMapLatest { it.call }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val calls = call.filterNotNull()

    /**
     * The files of the call's shared folder, for the file-share list.
     */
    val sharedFiles: StateFlow<List<SharedFile>> = call.flatMapLatest { it?.sharedFolder?.files ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        calls.flatMapLatest { call -> combine(call.state, call.participants) { state, participants -> state to participants } }
            .onEach { (state, participants) ->
                _uiState.update {
                    it.copy(
                        callState = state.toCallStateUi(participants),
                        myUserId = participants.me?.userId,
                        isCallEnded = state is Call.State.Disconnected.Ended
                    )
                }
            }.launchIn(viewModelScope)

        calls.flatMapLatest { call -> combine(call.state, call.participants) { state, participants -> state.toCallSound(participants) } }
            .distinctUntilChanged()
            .onEach { sound -> sound?.start() ?: CallSound.stop() }.launchIn(viewModelScope)

        calls.flatMapLatest { call -> call.participants.flatMapLatest { it.streamUis() } }
            .flatMapLatest { @Suppress("UNCHECKED_CAST") (StreamUiFilterFlow(flowOf(it)) as Flow<List<StreamUi>>) }
            .onEach { streams -> _uiState.update { it.copy(streams = streams) } }
            .launchIn(viewModelScope)

        calls.flatMapLatest { IsAudioVideoMapFlow(it.preferredType) }
            .onEach { value -> _uiState.update { it.copy(isAudioVideo = value) } }.launchIn(viewModelScope)

        calls.flatMapLatest { it.participants }.mapNotNull { it.me }
            .flatMapLatest { me -> flow { IsMyCameraEnabledFlatMap1().invoke(this, me) } }
            .let { IsMyCameraEnabledMapFlow(it) }
            .flatMapLatest { stream -> flow { IsMyCameraEnabledFlatMap2().invoke(this, stream) } }
            .flatMapLatest { video -> flow { IsMyCameraEnabledFlatMap3().invoke(this, video as? Input.Video.My) } }
            .onEach { value -> _uiState.update { it.copy(isMyCameraEnabled = value) } }.launchIn(viewModelScope)

        calls.toAudioInput()
            .flatMapLatest { audio -> flow { IsMyMicEnabledFlatMap1().invoke(this, audio) } }
            .onEach { value -> _uiState.update { it.copy(isMyMicEnabled = value) } }.launchIn(viewModelScope)

        calls.flatMapLatest { it.userMessages() }
            .onEach { message -> _uiState.update { it.copy(userMessage = message) } }.launchIn(viewModelScope)

        startAudioSession()
    }

    override fun initialState(): CallUiState = CallUiState()

    /**
     * The screen is gone: a looping call sound stops (a tone that plays once ends by itself).
     */
    override fun onCleared() = CallSound.stop()

    /**
     * Answers the ringing call.
     */
    fun answer() {
        call.value?.connect()
    }

    /**
     * Ends (or declines) the call.
     */
    fun end() {
        call.value?.end()
    }

    /**
     * Once the call is connected, asks for the microphone, and for the camera in a video call,
     * and sends them in my camera stream; a camera my contact may not use is told as a user message.
     * A video call also asks for a USB camera, whose plugging in and out is told as user messages.
     */
    fun startInputs(activity: FragmentActivity) = viewModelScope.launch {
        val call = calls.first()
        call.state.first { it == Call.State.Connected }
        call.inputs.request(activity, Inputs.Type.Microphone).getOrNull<Input.Audio>()?.let { call.publish(it) }
        if (!call.preferredType.value.isVideoEnabled()) return@launch
        when (val camera = startCameraInputs(CallUI(call), activity)) {
            is Inputs.RequestResult.Success -> call.publish(camera.input)
            Inputs.RequestResult.Error.PermissionDenied.ContactCameraUsageRestricted -> _uiState.update { it.copy(userMessage = UserMessage.CameraRestriction) }
            else -> Unit
        }
        startExternalCameraInputs(CallUI(call), activity)
    }

    /**
     * Once the call is connected, starts the audio session with the audio extension's defaults
     * until the call ends or the screen goes; an output that fails to connect is told as a user
     * message (a phone call in progress apart).
     */
    private fun startAudioSession() = viewModelScope.launch {
        val call = calls.first()
        call.state.first { it == Call.State.Connected }
        val session = AudioCallSession.instance
        session.startWithDefaults(onDeviceConnectionFailed = { device, error ->
            val failure = AudioOutputConnectionError(device, isInSystemCall = error is SystemCallRoutingException)
            _uiState.update { it.copy(userMessage = UserMessage.AudioOutputFailure(failure)) }
        })
        try {
            call.state.first { it is Call.State.Disconnected.Ended }
        } finally {
            session.disposeAndRemoveObservers()
        }
    }

    /**
     * Turns my microphone on or off.
     */
    fun toggleMic() {
        call.value?.inputs?.availableInputs?.value?.filterIsInstance<Input.Audio>()?.firstOrNull()?.toggle()
    }

    /**
     * Turns my camera on or off.
     */
    fun toggleCamera() {
        call.value?.inputs?.availableInputs?.value?.filterIsInstance<Input.Video.Camera>()?.firstOrNull()?.toggle()
    }

    /**
     * Renders [stream] in [view] for as long as the returned job runs.
     */
    fun bindView(stream: StreamUi, view: VideoStreamView): Job = viewModelScope.launch {
        calls.flatMapLatest { it.participants }
            .flatMapLatest { participants -> participants.list.firstOrNull { it.userId == stream.username }?.streams ?: flowOf(emptyList()) }
            .flatMapLatest { streams -> streams.firstOrNull { it.id == stream.id }?.video ?: flowOf(null) }
            .collect { it?.view?.value = view }
    }

    /**
     * Clears the user message once shown.
     */
    fun userMessageShown() = _uiState.update { it.copy(userMessage = null) }

    /**
     * Gives my feedback on the call, [rating] stars and [comment]; the SDK sends it as the call's
     * rating.
     */
    fun rate(rating: Float, comment: String) {
        call.value?.participants?.value?.me?.feedback?.value = CallParticipant.Me.Feedback(rating.toInt(), comment)
    }

    private fun Input.toggle() = if (enabled.value) tryDisable() else tryEnable()

    private fun Call.publish(input: Input) {
        val me = participants.value.me ?: return
        val stream = me.streams.value.firstOrNull { it.id == CAMERA_STREAM } ?: me.addStream(CAMERA_STREAM)
        when (input) {
            is Input.Audio -> stream.audio.value = input
            is Input.Video -> stream.video.value = input
        }
        stream.open()
    }

    companion object {
        private const val CAMERA_STREAM = "camera"

        /**
         * Provides the call view model factory
         *
         * @param configure configuration provider
         * @return ViewModelProvider.Factory
         */
        fun provideFactory(configure: suspend () -> Configuration): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = CallViewModel(configure) as T
            }
    }
}

/**
 * An unanswered call rings when someone else made it; my own calls dial until they connect. An
 * answered incoming call is Connecting, which keeps the ringing screen until it is up.
 */
private fun Call.State.toCallStateUi(participants: CallParticipants): CallStateUi {
    val isMine = participants.me != null && participants.creator() == participants.me
    return when (this) {
        Call.State.Connected -> CallStateUi.Connected
        Call.State.Disconnected -> if (isMine) CallStateUi.Dialing else CallStateUi.Ringing
        Call.State.Connecting -> if (isMine) CallStateUi.Dialing else CallStateUi.Connecting
        else -> CallStateUi.Connecting
    }
}

/**
 * The sound of the call in this state, by the sounds' names: my unanswered call dials, someone
 * else's rings; an answered call connects, then plays nothing once connected; a reconnecting call
 * reconnects; an ended call plays the ended tone, or the error tone when it failed.
 */
private fun Call.State.toCallSound(participants: CallParticipants): CallSound? = when (this) {
    Call.State.Connected -> null
    Call.State.Reconnecting -> CallSound.Reconnecting
    is Call.State.Disconnected.Ended.Error -> CallSound.Error
    is Call.State.Disconnected.Ended -> CallSound.Ended
    else -> when (toCallStateUi(participants)) {
        CallStateUi.Dialing -> CallSound.Dialing
        CallStateUi.Ringing -> CallSound.Ringing
        else -> CallSound.Connecting
    }
}

/**
 * Every participant's streams, each named by its participant.
 */
private fun CallParticipants.streamUis(): Flow<List<StreamUi>> =
    if (list.isEmpty()) flowOf(emptyList())
    else combine(list.map { participant -> participant.streams.map { streams -> streams.map { StreamUi(it.id, participant.userId) } } }) { it.toList().flatten() }

/**
 * The events of the call the call screen tells the user of: whiteboard requests, an admin muting
 * my microphone, recording starts and ends, USB cameras plugged in and out.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private fun Call.userMessages(): Flow<UserMessage> = merge(
    whiteboard.events.mapNotNull {
        when (it) {
            is Whiteboard.Event.Request.Show -> UserMessage.WhiteboardShowRequest(it.adminUserId)
            is Whiteboard.Event.Request.Hide -> UserMessage.WhiteboardHideRequest(it.adminUserId)
            else -> null
        }
    },
    flowOf(this).toAudioInput().distinctUntilChanged().flatMapLatest { it.events }.filterIsInstance<Input.Audio.Event.Request.Mute>()
        .map { UserMessage.Muted(it.producer.userId) },
    recording.flatMapLatest { it.state }.runningFold<Call.Recording.State, Pair<Call.Recording.State?, Call.Recording.State?>>(null to null) { (_, last), next -> last to next }
        .mapNotNull { (previous, state) ->
            when {
                state is Call.Recording.State.Started -> UserMessage.RecordingStarted
                state is Call.Recording.State.Stopped.Error -> UserMessage.RecordingError
                state is Call.Recording.State.Stopped && previous is Call.Recording.State.Started -> UserMessage.RecordingEnded
                else -> null
            }
        },
    inputs.availableInputs.map { inputs -> inputs.filterIsInstance<Input.Video.Camera.Usb>().firstOrNull() }
        .runningFold<Input.Video.Camera.Usb?, Pair<Input.Video.Camera.Usb?, Input.Video.Camera.Usb?>>(null to null) { (_, last), next -> last to next }
        .mapNotNull { (previous, usb) ->
            when {
                usb != null && previous == null -> UserMessage.UsbConnected(usb.name)
                usb == null && previous != null -> UserMessage.UsbDisconnected
                else -> null
            }
        }
)
