package com.privator.communication_center.call

import com.calmevo.video_core_av.room.RoomToken

/**
 * OnCallEventObserver
 *
 * This interface represents the observer for Call events such as the status changing, the start and end of a Call, an upgrade request by the other participants and the end of the previous.
 *
 */
interface OnCallEventObserver {
    /**
     * onCallStarted
     *
     * The function will be called when the Call starts.
     *
     * @param call the current running Call.
     * @param roomToken the RoomToken of the current running room. The token is useful to filter for events related to the current Call.
     */
    @Suppress("EXPOSED_PARAMETER_TYPE")
    fun onCallStarted(call: Call, roomToken: RoomToken)

    /**
     * onCallUpgraded
     *
     * The function will be called when other participants asked to upgrade the current running call.
     */
    fun onCallUpgraded()

    /**
     * onCallStatusChanged
     *
     * The function will be called when the Call status changed.
     *
     * @param call the current running Call.
     * @param status the current state of the Call. See [Call.Status] for details.
     */
    fun onCallStatusChanged(call: Call, status: Call.Status)

    /**
     * onCallEnded
     *
     * The function will be called when the Call ends.
     *
     * @param call the call which ended.
     * @param reason the call end reason. See [Call.EndReason] for details.
     */
    fun onCallEnded(call: Call, reason: Call.EndReason)

    /**
     * onCallError
     *
     * The function will be called when an error occurs while the call is running.
     *
     * @param call the call where the exception and error occurs.
     * @param exception the exception related to an error which occurs while the Call is running. See [CallException] for details.
     */
    fun onCallError(call: Call, exception: CallException)

    /**
     * onCallRecordingStateChanged
     *
     * The function will be called when the recording state of the call changes.
     *
     * @param call the call whose recording state changed.
     * @param recordingState the recording state for the current running Call. See [Call.RecordingState] for details.
     */
    fun onCallRecordingStateChanged(call: Call, recordingState: Call.RecordingState)
}
