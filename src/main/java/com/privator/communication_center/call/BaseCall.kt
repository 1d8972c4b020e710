/*
 * BaseCall runs one call's lifecycle. It dials, joins or answers through a dial channel. Once it
 * has a call host token it builds a call channel and connects it, moving the status from IDLE
 * through DIALING or ANSWERING, then ANSWERED, CONNECTING and CONNECTED, and finally to ENDED or
 * FAILED. The server-assigned id is kept in the remoteID flow's replay cache. Most channel
 * callbacks compare their id with that cached value and ignore events for other calls. Status and
 * recording changes go to proxy-based observer collections, and participant changes go through
 * participants.observers. Ending, errors, declines, kicks and disconnections all tear down through
 * dispose, which also clears observers; rating is only sent after the call has ended or failed.
 */
package com.privator.communication_center.call

import com.privator.communication_center.call.Call.EndReason
import com.privator.communication_center.call.Call.Rating
import com.privator.communication_center.call.Call.RecordingState
import com.privator.communication_center.call.Call.Status
import com.privator.communication_center.call.Call.Status.ANSWERED
import com.privator.communication_center.call.Call.Status.ANSWERING
import com.privator.communication_center.call.Call.Status.CONNECTED
import com.privator.communication_center.call.Call.Status.CONNECTING
import com.privator.communication_center.call.Call.Status.DIALING
import com.privator.communication_center.call.Call.Status.ENDED
import com.privator.communication_center.call.Call.Status.ENDING
import com.privator.communication_center.call.Call.Status.FAILED
import com.privator.communication_center.call.Call.Status.IDLE
import com.privator.communication_center.call.Call.Status.RINGING
import com.privator.communication_center.call.CallType.AUDIO_UPGRADABLE
import com.privator.communication_center.call.CallType.AUDIO_VIDEO
import com.privator.communication_center.call.participant.BaseCallParticipant
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.call.participant.CallParticipantStatus.InCall
import com.privator.communication_center.call.participant.CallParticipantStatus.NotInCall
import com.privator.communication_center.call.participant.CallParticipantStatus.NotInCall.UserDisconnected
import com.privator.communication_center.networking.CallChannel
import com.privator.communication_center.networking.ConnectionStatus
import com.privator.communication_center.networking.DialChannel
import com.privator.communication_center.networking.NetworkChannel
import com.privator.communication_center.networking.call_channel.CallChannelException
import com.privator.communication_center.networking.call_channel.CallChannelImpl
import com.privator.communication_center.networking.call_channel.CallChannelObserver
import com.privator.communication_center.networking.dial_channel.DialChannelException
import com.privator.communication_center.networking.dial_channel.DialChannelListener
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallClientCompanyDetails
import com.privator.communication_center.networking.models.CallClientConnectedUser
import com.privator.communication_center.networking.models.CallClientUser
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.ForceDisconnectEvent
import com.privator.communication_center.networking.models.RatingRequest
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomState
import com.calmevo.video_core_av.room.RoomToken
import com.calmevo.video_core_av.subscriber.Subscriber
import com.calmevo.video_core_av.utils.extensions.json
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.logging.PriorityLogger
import com.calmevo.video_utils.observer.BaseObserverCollection

import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Date
import java.util.UUID

import kotlin.properties.Delegates

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.encodeToString

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * callID is a local id made for each instance, while remoteID holds the server's id once known. A
 * non-null joinUrl switches both create and answer to startCall. The dial channel can be given
 * here or later through create.
 */
internal class BaseCall(
    val configuration: Configuration,
    val connectedUserId: String,
    override val callID: String = UUID.randomUUID().toString(),
    override var options: CallOptions?,
    override var direction: Call.Direction = Call.Direction.OUTGOING,
    override var participants: BaseCallParticipants,
    val joinUrl: String? = null,
    var dialingChannel: DialChannel? = null
) : IncomingCall, DialChannelListener, CallChannelObserver  {

    /**
     * A replay of 1 lets code read the latest emitted id synchronously through replayCache without
     * collecting. The cache stays empty until handleSuccessCall emits, so callbacks treat an empty
     * cache as meaning the event is not for this call.
     */
    override var remoteID: MutableSharedFlow<String> = MutableSharedFlow(replay = 1, extraBufferCapacity = 1)

    // After remoteID: adding this call to the channel's observers compares it with the calls there.
    init {
        // When no channel is passed to the constructor, create registers this call on the channel
        // it receives instead.
        dialingChannel?.addObserver(this)
    }

    /**
     * Observers hear only real transitions: assigning the current status again sends no event.
     */
    override var status: Status by Delegates.observable(IDLE) { _, oldStatus, newStatus ->
        if (oldStatus != newStatus) callEventsObservers.onCallStatusChanged(this, newStatus)
    }

    override var hostToken: String? = null
    override var endReason: EndReason? = null
    override var recordingState: RecordingState = RecordingState.STOPPED
        /**
         * Observers get the new value as an argument; the notification is sent before the field is
         * assigned.
         */
        private set(value) {
            if (field != value) callEventsObservers.onCallRecordingStateChanged(this, value)
            field = value
        }

    private val logger : PriorityLogger? = configuration.logger
    private val httpStack = configuration.httpStack
    var callChannel: CallChannel? = null
    var callSessionAlias: String? = null
    /**
     * BaseObserverCollection acts as the proxy's invocation handler, so every method called on
     * this interface, including add, remove and clear, is routed through it. It is built lazily on
     * first use with the main executor service.
     */
    val callEventsObservers: CallEventsObserverCollection by lazy {
        Proxy.newProxyInstance(
            CallEventsObserverCollection::class.java.classLoader,
            arrayOf(CallEventsObserverCollection::class.java),
            BaseObserverCollection<OnCallEventObserver>(ExecutorsServiceFactory.mainExecutorService)
        ) as CallEventsObserverCollection
    }
    val callCustomEventsObservers: CustomEventsObserverCollection by lazy {
        Proxy.newProxyInstance(
            CustomEventsObserverCollection::class.java.classLoader,
            arrayOf(CustomEventsObserverCollection::class.java),
            BaseObserverCollection<OnCustomEventObserver>(ExecutorsServiceFactory.mainExecutorService)
        ) as CustomEventsObserverCollection
    }

    /**
     * Records an upgrade request that could not run yet; handleSuccessCall runs upgradeCallType
     * again when this is set.
     */
    private var shouldUpgrade = false
    /**
     * True only while the connected user is the caller and the room has not been created yet.
     * onCallCreated and dispose reset it.
     */
    var isDialing = false

    override var isUpgraded: Boolean = false

    /**
     * If the call channel does not exist yet, these event names are subscribed later by
     * onCallTokenReceived, which goes through all registered custom observers.
     */
    override fun addCustomEventObserver(observer: OnCustomEventObserver): Call {
        callCustomEventsObservers.add(observer)
        callChannel?.subscribe(observer.eventNames)
        return this
    }

    override fun addEventObserver(observer: OnCallEventObserver): Call {
        callEventsObservers.add(observer)
        return this
    }

    override fun answer(onCompletion: (() -> Unit)?) {
        // Only a RINGING call can be answered; any other status is logged and the completion is
        // not invoked.
        if (status != RINGING) {
            logger?.warn(128, message = "You can't answer a call that is not in a ringing status! The call is currently status = $status")
            return
        }

        // Setting ANSWERING before the network request makes a second answer call fail the RINGING
        // check above.
        status = ANSWERING

        // The join path ignores the callId passed to its callback and reads the id already held in
        // remoteID, so that id must have been emitted before answering.
        if (joinUrl != null) {
            logger?.info(128, message = "Join already answered call...")
            dialingChannel!!.startCall(joinUrl, { callId, callToken, callOptionResponse, callParticipants ->
                status = ANSWERED
                onCompletion?.invoke()
                onCallTokenReceived(remoteID.replayCache.firstOrNull()!!, callToken)
                connectCallChannel()
                logger?.debug(128, message = "Call answered $this")
            }, { _, throwable ->
                logger?.error(128, message = "Call answer error $throwable $this")
                // A failed join disposes the call as FAILED, so observers get onCallError, and the
                // completion still runs.
                dispose(FAILED, EndReason.Interrupted.Error(throwable))
                onCompletion?.invoke()
            })
            return
        }

        logger?.info(128, message = "Answering call...")
        // Requires remoteID to already hold the incoming call's id; that id is passed to the dial
        // channel.
        dialingChannel!!.answer(remoteID.replayCache.firstOrNull()!!, {
            status = ANSWERED
            onCompletion?.invoke()
            onCallTokenReceived(remoteID.replayCache.firstOrNull()!!, it)
            connectCallChannel()
            logger?.debug(128, message = "Call answered $this")
        }, {
            logger?.error(128, message = "Call answer error $it $this")
            dispose(FAILED, EndReason.Interrupted.Error(it.toString()))
            onCompletion?.invoke()
        })
    }

    /**
     * Clears the status and participant observers and detaches from the dial channel; custom event
     * observers are not cleared here.
     */
    fun cleanObservers() {
        callEventsObservers.clear()
        dialingChannel?.removeObserver(this)
        participants.observers.clear()
    }

    /**
     * Only a remote publisher joining changes state; every other room callback is a no-op.
     */
    private val roomObserver = object : RoomObserver {
        override fun onRoomStateChanged(state: RoomState) {}
        override fun onLocalPublisherJoined(publisher: Publisher) {}
        override fun onLocalPublisherUpdateStream(publisher: Publisher) {}
        override fun onLocalPublisherRemoved(publisher: Publisher) {}
        override fun onLocalSubscriberJoined(subscriber: Subscriber) {}
        override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {}
        override fun onLocalSubscriberRemoved(subscriber: Subscriber) {}
        override fun onRoomActorUpdateStream(roomActor: RoomActor) {}
        override fun onRoomEnter() {}
        override fun onRoomExit() {}
        override fun onRoomReconnecting() {}
        override fun onRoomError(error: String) {}
        override fun onRoomActorRecordingFailed(roomActor: RoomActor, error: String, state: String) {}

        override fun onRemotePublisherJoined(stream: Stream) {
            // A stream whose user alias already belongs to a participant is skipped, so repeated
            // publish events add nobody twice. The alias must be non-null.
            if (participants.getParticipant(stream.roomUser!!.userAlias!!) != null) return
            val calleeParticipant = BaseCallParticipant(
                userId = stream.roomUser!!.userAlias!!
            )
            // Appends a new callee; orEmpty lets this work when callees is null, giving a
            // one-element list.
            participants.callees = participants.callees.orEmpty() + calleeParticipant
        }

        override fun onRemotePublisherLeft(remotePublisher: Stream) {}
        override fun onRemotePublisherUpdateStream(remotePublisher: Stream) {}
    }

    /**
     * Connects the call channel once the call has been answered or is dialing.
     */
    fun connectCallChannel() {
        // Only ANSWERED (the callee side) or DIALING (the caller side) may connect, so a second
        // call, for example after another callee answers, finds CONNECTING and does nothing.
        if (status != ANSWERED && status != DIALING) return
        status = CONNECTING
        callChannel?.connect()
    }

    /**
     * Creates the call, or joins it when a join url is set.
     */
    fun create(creationObservers: OnCallCreationObserver, dialingChannel: DialChannel) : BaseCall {
        // The observer is added only when no channel was set, so a channel given in the
        // constructor is not registered twice.
        if (this.dialingChannel == null) {
            this.dialingChannel = dialingChannel
            dialingChannel.addObserver(this)
        }

        // Repeated create calls after the first return the same instance without dialing again.
        if (status != IDLE) return this

        // DIALING is set before the request so that end, if called meanwhile, moves the call to
        // ENDING and handleSuccessCall then hangs it up.
        status = DIALING

        if (joinUrl == null) {
            // A new call needs a non-null callee list; only the callee user ids are sent.
            dialingChannel.call(
                participants.callees!!.map { it.userId },
                options,
                { callId, callToken, callOptionResponse, callParticipants -> handleSuccessCall(callId, callToken, callOptionResponse, callParticipants, creationObservers) },
                { errorCode, throwable ->
                    dispose(FAILED, EndReason.Interrupted.Error(throwable))
                    // Server busy codes become specific exceptions. For example, "all_users_busy"
                    // yields CallCreationLineBusyException and any other code wraps the throwable.
                    // The call is disposed as FAILED first.
                    when (errorCode) {
                        "current_user_busy" -> creationObservers.onCallCreationError(callID, CallCreationInitiatorBusyException)
                        "all_users_busy" -> creationObservers.onCallCreationError(callID, CallCreationLineBusyException)
                        else -> creationObservers.onCallCreationError(callID, CallCreationException(throwable))
                    }
                }
            )
        } else {
            // The join path shares the same success handling and error mapping as a new call.
            dialingChannel.startCall(
                joinUrl,
                { callId, callToken, callOptionResponse, callParticipants -> handleSuccessCall(callId, callToken, callOptionResponse, callParticipants, creationObservers) },
                { errorCode, throwable ->
                    dispose(FAILED, EndReason.Interrupted.Error(throwable))
                    when (errorCode) {
                        "current_user_busy" -> creationObservers.onCallCreationError(callID, CallCreationInitiatorBusyException)
                        "all_users_busy" -> creationObservers.onCallCreationError(callID, CallCreationLineBusyException)
                        else -> creationObservers.onCallCreationError(callID, CallCreationException(throwable))
                    }
                }
            )
        }

        return this
    }

    /**
     * Dispose the call reference releasing resources and observers.
     */
    fun dispose(status: Status, endReason: EndReason) {
        logger?.info(128, message = "Disposing call...")
        // The status is assigned before endReason, so the status-change notification is sent
        // before endReason holds its new value.
        this.status = status
        this.endReason = endReason

        // Runs only when callees is non-null; the caller is added so every member, for example an
        // InCall callee, is moved to NotInCall and reported once.
        participants.callees?.let {
            val allMembers = it + participants.caller
            allMembers.forEach { member ->
                // Notify for participant not in call status
                if (member.status !is NotInCall) {
                    member.status = NotInCall
                    participants.observers.onCallParticipantStatusChanged(this, member)
                }
            }
        }

        isDialing = false
        // The observer is removed before disconnecting, so the channel's disconnect callbacks no
        // longer reach this call.
        callChannel?.removeObserver(this)
        callChannel?.disconnect()
        callChannel = null

        // Goes through the private setter, so observers hear STOPPED if recording was running.
        recordingState = RecordingState.STOPPED

        logger?.info(128, message = "Hanging up call...")
        // Error end reasons reach observers as onCallError with the error's description; every
        // other reason goes to onCallEnded.
        if (endReason is EndReason.Interrupted.Error) callEventsObservers.onCallError(this, CallException(endReason.description))
        else callEventsObservers.onCallEnded(this, endReason)

        // Observers are cleared last, so the end or error notification above is still sent to
        // them.
        cleanObservers()
        logger?.debug(128, message = "Disposed call: $this")
    }

    override fun end(reason: EndReason.HungUp, onCompletion: (() -> Unit)?) {
        // A call already ENDING is left alone and its completion is not invoked; an ENDED or
        // FAILED call completes at once.
        when (status) {
            ENDING -> logger?.warn(128, message = "You can't hangUp a call that is already in a hanging up status!")
            ENDED -> {
                logger?.warn(128, message = "The call has already ended!")
                onCompletion?.invoke()
            }
            FAILED -> {
                logger?.warn(128, message = "The call has already failed!")
                onCompletion?.invoke()
            }
            else -> {
                // ENDING blocks repeated end calls. It also makes a late handleSuccessCall hang up
                // rather than continue.
                status = ENDING

                val onHungUp = {
                    dispose(ENDED, reason)
                    onCompletion?.invoke()
                }

                // With a server id, the call is hung up on the server and disposed on success or
                // failure alike. Without one, for example while the dial request is still pending,
                // it is disposed locally right away.
                remoteID.replayCache.firstOrNull()?.let {
                    dialingChannel!!.hangUpCall(it, reason, { onHungUp() }, { onHungUp() })
                } ?: onHungUp()
            }
        }
    }

    /**
     * Calls match by server id. If this call has none, it equals another only when their callIDs
     * match and the other has no server id either. For example, this(null,"a") equals
     * other(null,"a"), and this("r1","a") equals other("r1","b").
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BaseCall
        val thisRemote = remoteID.replayCache.firstOrNull()
        if (thisRemote == null && callID != other.callID) return false

        if (thisRemote != other.remoteID.replayCache.firstOrNull()) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same key as equals: the server id, or callID until one is emitted. The hash
        // therefore changes once remoteID is first emitted.
        return (remoteID.replayCache.firstOrNull() ?: callID).hashCode()
    }

    fun handleSuccessCall(callId: String, callToken: CallHost, callOptionResponse: CallOptionResponse?, callParticipants: BaseCallParticipants, creationObservers: OnCallCreationObserver) {
        // Emitted first because onCallTokenReceived below, and later callbacks, compare incoming
        // ids with this value.
        remoteID.tryEmit(callId)
        participants = callParticipants
        // Missing response fields fall back to Recording.NONE and a duration of 0; the creation
        // date and call type stay null.
        val recording = callOptionResponse?.recording ?: Recording.NONE
        val callDuration = callOptionResponse?.duration ?: 0
        val creationDate = callOptionResponse?.creationDate
        val callType = callOptionResponse?.callType

        // Replaces any options given at construction with the values from the server response.
        options = CallOptions(
            recording = recording,
            duration = callDuration,
            callType = callType,
            creationDate = creationDate
        )
        // Marks the call as dialing only when the connected user is the caller.
        isDialing = callParticipants.caller.userId == connectedUserId

        // If the call was ended or failed while the request was in flight, the new server call is
        // hung up and nothing else is notified.
        if (status == ENDING || status == ENDED || status == FAILED) {
            dialingChannel!!.hangUpCall(callId, EndReason.HungUp(), null, null)
        } else {
            // Runs an upgrade requested before the id and options were known.
            if (shouldUpgrade) upgradeCallType()
            onCallTokenReceived(callId, callToken)
            creationObservers.onCallCreationSuccess(this)

            // When someone else is the caller, this was a join or answer, so the call becomes
            // INCOMING and ANSWERED and connects. As the caller, it connects only if some callee
            // has already answered.
            if (callParticipants.caller.userId != connectedUserId) {
                status = ANSWERED
                direction = Call.Direction.INCOMING
                connectCallChannel()
            } else if (callParticipants.callees?.any { it.status is NotInCall.Answered } == true) {
                connectCallChannel()
            }
        }
    }

    override fun onCallCreated(roomToken: RoomToken, callSessionAlias: String?) {
        isDialing = false
        this.callSessionAlias = callSessionAlias
        // Attaches roomObserver to the room the registry returns for this token, so remote
        // publishers get added as callees.
        Room.Registry.get(roomToken).addRoomObserver(roomObserver)
        callEventsObservers.onCallStarted(this, roomToken)
    }

    override fun onCallEnded(remoteId: String, userId: String?, reason: EndReason) {
        // The elvis binds tighter than !=, so this returns both when no server id is known and
        // when the id differs.
        if (remoteID.replayCache.firstOrNull() ?: return != remoteId) return

        // Ending twice does nothing: a call already ENDED or FAILED is not disposed again.
        if (status != ENDED && status != FAILED) {
            logger?.info(128, message = "The call has ended")
            dispose(ENDED, reason)
        }
    }

    override fun onCallRecordingStateChanged(isStarted: Boolean) { recordingState = if (isStarted) RecordingState.STARTED else RecordingState.STOPPED  }

    /**
     * Ignores other calls, unknown aliases and unchanged statuses; only a real change is reported.
     */
    override fun onCallParticipantStatusChanged(remoteId: String, userAlias: String, participantStatus: CallParticipantStatus) {
        if (remoteID.replayCache.firstOrNull() != remoteId) return
        val callParticipant = participants.getParticipant(userAlias) ?: return
        if (callParticipant.status == participantStatus) return

        callParticipant.apply { this.status = participantStatus }
        participants.observers.onCallParticipantStatusChanged(this, callParticipant)
    }

    override fun onCallUserConnection(userAlias: String) {
        logger?.debug(128, message = "User $userAlias, is in call")
        // Passes its own server id, so the id check always passes; remoteID must already hold a
        // value.
        onCallParticipantStatusChanged(remoteID.replayCache.firstOrNull()!!, userAlias, InCall)
    }

    override fun onCallUserDisconnection(userAlias: String) {
        logger?.debug(128, message = "User $userAlias has left the call")
        onCallParticipantStatusChanged(remoteID.replayCache.firstOrNull()!!, userAlias, UserDisconnected)
    }

    override fun onCallTypeUpgraded(remoteId: String, userAlias: String) {
        // Ignores events when no server id is known or the id differs.
        if (remoteID.replayCache.firstOrNull() ?: return != remoteId) return

        // user has already upgraded
        if (participants.getParticipant(userAlias)?.hasUpgraded == true) return

        logger?.debug(128, message = "User $userAlias, upgraded call type from audio to video ${remoteID.replayCache.firstOrNull() ?: return}")
        // upgradeParticipant gives the upgraded participant, or null when the alias is unknown; in
        // that case the error is only logged.
        val upgradedParticipant = participants.upgradeParticipant(userAlias) ?: run {
            logger?.error(128, message = "The user $userAlias, upgraded call type from audio to video ${remoteID.replayCache.firstOrNull()} is not a participant of this call!!!")
            return
        }

        participants.observers.onCallParticipantUpgradedCallType(this, upgradedParticipant, AUDIO_VIDEO)

        // The call-level flag makes onCallUpgraded fire at most once per call, however many
        // participants upgrade.
        if (!isUpgraded) {
            isUpgraded = true
            callEventsObservers.onCallUpgraded()
        }
    }

    override fun onCallAnswered(remoteId: String, userAlias: String) {
        if (remoteID.replayCache.firstOrNull() ?: return != remoteId) return

        val participant = participants.getParticipant(userAlias)

        // An unknown alias gives a null participant, which also fails the NotInCall check, so the
        // event is ignored.
        if (participant?.status !is NotInCall) return

        logger?.debug(128, message = "User $userAlias, answered call ${remoteID.replayCache.firstOrNull()}")
        // Only callees advance to Answered. On the caller's side the first answer moves DIALING to
        // CONNECTING; later answers find the connect guard already past.
        participants.getCallee(userAlias)?.let {
            it.status = NotInCall.Answered
            participants.observers.onCallParticipantStatusChanged(this, it)
            connectCallChannel()
        }
    }

    override fun onCallDeclined(remoteId: String, userAlias: String, reason: EndReason) {
        val callId = remoteID.replayCache.firstOrNull() ?: return
        if (remoteId != callId) return

        val participant = participants.getParticipant(userAlias)

        if (participant?.status !is NotInCall) return

        logger?.debug(128, message = "User $userAlias, declined call $remoteId with reason $reason")
        // allDeclined folds over every callee after the declining one is updated. For example, if
        // A declines while B is Ringing, the call stays up; when B later times out, both count as
        // declined and the call ends. With a null callee list the loop is skipped and the call
        // ends.
        var allDeclined = true
        participants.callees?.forEach {
            if (it.userId == userAlias) {
                // Both NoAnswer and Timeout reasons record NotInCall.NoAnswer; every other reason
                // records Declined.
                it.status = when (reason) {
                    EndReason.Interrupted.NoAnswer -> NotInCall.NoAnswer
                    EndReason.Interrupted.Timeout -> NotInCall.NoAnswer
                    else -> NotInCall.Declined
                }
                participants.observers.onCallParticipantStatusChanged(this, it)
            }
            allDeclined = allDeclined && participantDeclined(it.status)
        }
        if (!allDeclined) return
        dispose(ENDED, EndReason.Interrupted.Declined)
    }

    /**
     * Anything other than plain NotInCall, InCall, Answered or Ringing counts as declined, for
     * example Declined, NoAnswer or UserDisconnected.
     */
    private fun participantDeclined(status: CallParticipantStatus): Boolean {
        return status != NotInCall &&
                status !is InCall &&
                status !is NotInCall.Answered &&
                status !is NotInCall.Ringing
    }

    override fun onUserForceDisconnected(reason: ForceDisconnectEvent.Reason) {
        // A forced disconnect ends the call whatever its state; the reason value is not used.
        dispose(ENDED, EndReason.Interrupted.ForceDisconnected)
    }

    override fun onCallError(exception: CallChannelException) {
        // Call channel errors end the call as FAILED with the exception message as the
        // description.
        dispose(FAILED, EndReason.Interrupted.Error(exception.message))
    }

    override fun onChannelDisconnected(channel: NetworkChannel<*, *>) {
        // The event is ignored only when the dial channel drops while a call channel exists and is
        // not DISCONNECTED. A call channel drop, or a dial channel drop with no live call channel,
        // ends the call.
        if (channel !is CallChannel && callChannel != null && callChannel?.status != ConnectionStatus.DISCONNECTED) return
        dispose(ENDED, EndReason.Interrupted)
    }

    override fun onEventReceived(event: CustomEvent, success: ((Any?) -> Unit)?, error: ((String, String) -> Unit)?) {
        // Only the first custom observer listening for this event name receives it; error codes
        // and messages are passed on as strings.
        callCustomEventsObservers.getObservers {
            it.firstOrNull { listener -> listener.eventNames.contains(event.eventName) }
                ?.onEventReceived(event, { success?.invoke(it) }, { code, message -> error?.invoke("$code", "$message") })
        }
    }

    override fun onCallKickedByAdmin(userAlias: String?) {
        // A missing alias is passed on as an empty string.
        dispose(ENDED, EndReason.Interrupted.Kicked(userAlias ?: ""))
    }

    override fun onChannelConnected(channel: NetworkChannel<*, *>) {
        // Dial channel connections are ignored. A call channel that connects after the call has
        // ended is disconnected rather than marking the call CONNECTED.
        if (channel !is CallChannel) return
        if (status == ENDED || status == FAILED) {
            logger?.debug(128, message = "Disconnect call channel, call has already been ended withs status = $status!")
            channel.disconnect()
        } else
            status = CONNECTED
    }

    override fun onChannelReconnecting(channel: NetworkChannel<*, *>) {
        // While the call channel reconnects, observers see recording as STOPPED.
        if (channel is CallChannel) recordingState = RecordingState.STOPPED
    }

    internal fun onCallTokenReceived(remoteId: String, callHost: CallHost) {
        // Ignored unless the host token is for this call's server id.
        if (remoteID.replayCache.firstOrNull() ?: return != remoteId) return
        // Each token replaces the call channel with a new one built from the host.
        callChannel = CallChannelImpl(connectedUserId, configuration, callHost)
        hostToken = callHost.token
        callChannel!!.addObserver(this)
        // Subscribes event names for custom observers added before the channel existed.
        callCustomEventsObservers.getObservers {
            it.forEach { observer -> callChannel?.subscribe(observer.eventNames) }
        }
    }

    override fun removeCustomEventObserver(observer: OnCustomEventObserver): Call {
        // Unsubscribes on the channel before removing the observer; with no channel only the
        // removal happens.
        callChannel?.unsubscribe(observer.eventNames)
        callCustomEventsObservers.remove(observer)
        return this
    }

    override fun removeEventObserver(observer: OnCallEventObserver): Call {
        callEventsObservers.remove(observer)
        return this
    }

    override fun sendCustomEvent(customEvent: CustomEvent, callback: ((Boolean) -> Unit)?, errorCallback: ((CustomEvent, Throwable) -> Unit)?): Call {
        // Without a call channel nothing is sent and neither callback is invoked. A send error is
        // wrapped in CallException together with the event.
        callChannel?.sendCustomEvent(customEvent, { callback?.invoke(true) }, { _, message -> errorCallback?.invoke(customEvent, CallException(message)) })
        return this
    }

    override fun toString(): String
            = "Call(options=$options, direction=$direction, participants=$participants, remoteId=${remoteID.replayCache.firstOrNull()}, status=$status, endReason=$endReason)"

    override fun rate(rating: Rating) {
        // Returns silently unless the call is ENDED or FAILED and onCallCreated supplied a session
        // alias.
        if (status != ENDED && status != FAILED) return
        val callSessionAlias = callSessionAlias ?: return

        val body = json.encodeToString(
            RatingRequest(
                rating = rating.satisfactionLevel,
                message = rating.feedback,
                sessionAlias = callSessionAlias
            )
        ).toRequestBody("application/json; charset=utf-8".toMediaType())

        // Authenticates with the call's host token, which must have been received before rating.
        val request = Request.Builder()
            .url(configuration.endpoint() + "/connect/api/rate")
            .header("Authorization", "Bearer " + hostToken!!)
            .post(body)
            .build()

        // runCatching catches exceptions thrown while enqueuing; network failures after that
        // arrive through onFailure instead.
        runCatching {
            httpStack.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    logger?.error(128, message = "Error rating call $this, reason=" + e.localizedMessage)
                }

                override fun onResponse(call: okhttp3.Call, response: Response) {
                    // The body is not read; closing the response releases its resources.
                    response.close()
                    logger?.verbose(128, message = "Call rated successfully.")
                }
            })
        }.exceptionOrNull()?.let {
            logger?.error(128, message = "Error rating call $this, reason=" + it.localizedMessage)
        }
    }

    override fun upgradeCallType() {
        // Set before the checks so a request made before the server id exists is run again by
        // handleSuccessCall; it stays set whenever this returns early.
        shouldUpgrade = true
        // Only AUDIO_UPGRADABLE calls with a known server id can be upgraded.
        if (options?.callType != AUDIO_UPGRADABLE || remoteID.replayCache.firstOrNull() == null) {
            logger?.error(128, message = "failed to upgrade, call is not upgradable ( callType = ${options?.callType} ) ")
            return
        }
        logger?.info(128, message = "Upgrading call type from audio to audio&video...")
        // Cleared before the request so handleSuccessCall does not run the upgrade again.
        shouldUpgrade = false
        val callId = remoteID.replayCache.firstOrNull()!!
        dialingChannel!!.reconnectCall(callId,
            {
                // A local participant that has already upgraded is skipped, so nothing is reported
                // twice.
                participants.getParticipant(connectedUserId)?.takeIf { it.hasUpgraded }?.run { return@reconnectCall }
                val upgradedParticipant = participants.upgradeParticipant(connectedUserId) ?: run {
                    logger?.error(128, message = "The user $connectedUserId, upgraded call type from audio to video $callId.replayCache.firstOrNull() is not a participant of this call!!!")
                    return@reconnectCall
                }

                participants.observers.onCallParticipantUpgradedCallType(this, upgradedParticipant, AUDIO_VIDEO)

                if(!isUpgraded) {
                    isUpgraded = true
                    callEventsObservers.onCallUpgraded()
                }
            },
            { error ->
                logger?.error(128, message = "failed to upgrade call reason= $error")
                // A failed upgrade is reported as an error, but the call is not disposed.
                callEventsObservers.onCallError(this, CallUpgradeException("$error"))
            }
        )
    }

    /**
     * These dial channel events do not concern a single call and are ignored.
     */
    override fun onActiveCallListReceived(activeCalls: List<ActiveCall>) {}
    override fun onUserAuthenticated(user: CallClientConnectedUser, company: CallClientCompanyDetails) {}
    override fun onUserAuthenticationError(reason: DialChannelException) {}
    override fun onUserAuthenticationIsAboutToExpire(expiresAt: Date) {}
    override fun onUserUpdate(user: CallClientUser) {}
}
