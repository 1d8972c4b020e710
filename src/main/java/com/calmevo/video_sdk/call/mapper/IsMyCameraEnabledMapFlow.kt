/*
 * Turns a flow of stream lists into a flow of the camera stream, or null, with
 * IsMyCameraEnabledMapCollector doing the search for each collection.
 */
package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class IsMyCameraEnabledMapFlow(upstream: Flow<List<Stream.Mutable>>) : Flow<Stream.Mutable?> {
   private val upstream: Flow<List<Stream.Mutable>>

   init {
      this.upstream = upstream;
   }

   public override suspend fun collect(collector: FlowCollector<Stream.Mutable?>) {
      return this.upstream.collect(IsMyCameraEnabledMapCollector(collector));
   }
}
