/*
 * Holds one pointer event for a video: who produced it, its percentage position and its action.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Input

internal data class MousePointer(
    override val producer: CallParticipant,
    override val position: Input.Video.Event.Pointer.Position,
    override val action: Input.Video.Event.Pointer.Action) : Input.Video.Event.Pointer
