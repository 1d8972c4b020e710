/*
 * Reduces each list of streams to a single boolean for the downstream collector.
 */
package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.FlowCollector

// Emits whether any stream has the screen share id.
public class IsSharingScreenMapCollector<T>(public val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
   public override suspend fun emit(value: T) {
      val streams = value as List<*>;
      // Stays false for an empty list, so [] emits false, while [camera, screenshare] stops at the
      // second item and emits true.
      var sharing = false;
      if (!streams.isEmpty()) {
         val iterator = streams.iterator();

         while (iterator.hasNext()) {
            if ((iterator.next() as Stream.Mutable).id == "screenshare") {
               sharing = true;
               break;
            }
         }
      }

      return this.downstream.emit(sharing);
   }
}
