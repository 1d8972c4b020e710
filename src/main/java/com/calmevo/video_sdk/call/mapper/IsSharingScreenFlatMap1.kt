/*
 * Forwards every stream list of a local participant to the given collector, suspending until that
 * participant's streams flow completes.
 */
package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Switches to the streams of the local participant.
public final class IsSharingScreenFlatMap1 {
   public suspend fun invoke(collector: FlowCollector<List<Stream.Mutable>>, value: CallParticipant.Me) {
      collector.emitAll(value.streams);
   }
}
