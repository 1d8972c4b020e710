/*
 * Turns a flow of preferred call types into a cold flow of booleans, with one output per upstream
 * value.
 */
package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Call
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class IsAudioVideoMapFlow(upstream: Flow<Call.PreferredType>) : Flow<Boolean> {
   private val upstream: Flow<Call.PreferredType>

   init {
      this.upstream = upstream;
   }

   public override suspend fun collect(collector: FlowCollector<Boolean>) {
      // Every collect subscribes upstream anew with a fresh wrapper.
      this.upstream.collect(IsAudioVideoMapCollector(collector));
   }
}
