package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Switches to the video of the camera stream, or a single null when there is none.
public final class IsMyCameraEnabledFlatMap2 {
   public suspend fun invoke(collector: FlowCollector<Input.Video?>, value: Stream.Mutable?) {
      // Emitting null for a missing stream clears the downstream video instead of leaving the
      // previous one.
      collector.emitAll(value?.video ?: flowOf(null));
   }
}
