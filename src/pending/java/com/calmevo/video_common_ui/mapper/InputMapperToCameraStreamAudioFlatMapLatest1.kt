package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Relays every stream list of me unchanged, ending when me.streams ends.
 */
internal suspend fun FlowCollector<List<Stream>>.cameraStreamAudio(me: CallParticipant.Me) {
    emitAll(me.streams)
}
