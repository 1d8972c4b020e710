package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Switches to the enabled state of the camera input, or a single false when there is none.
public final class IsMyCameraEnabledFlatMap3 {
   public suspend fun invoke(collector: FlowCollector<Boolean>, value: Input.Video.My?) {
      // No camera input counts as disabled; the single false replaces any earlier enabled state.
      collector.emitAll(value?.enabled ?: flowOf(false));
   }
}
