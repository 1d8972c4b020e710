package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.FlowCollector

// Emits the first stream with the camera id, or null when there is none.
public class IsMyCameraEnabledMapCollector<T>(public val downstream: FlowCollector<Stream.Mutable?>) : FlowCollector<T> {
   public override suspend fun emit(value: T) {
      val iterator = (value as List<*>).iterator();
      var camera: Stream.Mutable? = null;

      while (iterator.hasNext()) {
         val stream = iterator.next() as Stream.Mutable;
         // Exact match on id; the first match wins and later duplicates are ignored.
         if (stream.id == "camera") {
            camera = stream;
            break;
         }
      }

      // An empty list or no match emits null.
      return this.downstream.emit(camera);
   }
}
