package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Switches to the enabled state of the audio input, or a single false when there is none.
public final class IsMyMicEnabledFlatMap1 {
   public suspend fun invoke(collector: FlowCollector<Boolean>, value: Input.Audio?) {
      // No audio input counts as a muted mic, emitted once as false.
      collector.emitAll(value?.enabled ?: flowOf(false));
   }
}
