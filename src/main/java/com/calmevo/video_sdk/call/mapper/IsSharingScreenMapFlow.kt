/*
 * Turns a flow of stream lists into a flow of screen-sharing flags, with one boolean per list
 * computed by IsSharingScreenMapCollector.
 */
package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Stream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class IsSharingScreenMapFlow(upstream: Flow<List<Stream.Mutable>>) : Flow<Boolean> {
   private val upstream: Flow<List<Stream.Mutable>>

   init {
      this.upstream = upstream;
   }

   public override suspend fun collect(collector: FlowCollector<Boolean>) {
      return this.upstream.collect(IsSharingScreenMapCollector(collector));
   }
}
