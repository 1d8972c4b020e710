package com.calmevo.video.conference.internal.comm_center.call

import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Input

/**
 * Written from its caller (MuteParticipantEventObserver): the mute request an admin sent, carrying
 * the participant who sent it.
 */
internal data class ParticipantMuted(override val producer: CallParticipant) : Input.Audio.Event.Request.Mute
