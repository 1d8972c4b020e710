package com.calmevo.video_sdk.call.mapper

import com.calmevo.video.conference.Call
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferred type to whether video is enabled.
public class IsAudioVideoMapCollector<T>(public val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
   public override suspend fun emit(value: T) {
      // Every value must be a Call.PreferredType; the cast fails otherwise, whatever T is.
      return this.downstream.emit((value as Call.PreferredType).isVideoEnabled());
   }
}
