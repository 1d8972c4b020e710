package com.calmevo.video.conference.internal.core_av.room;

import kotlin.coroutines.Continuation;

public interface RoomConnection {
    /**
     * Takes a Kotlin Continuation and returns Object, following the suspend-function calling
     * convention.
     */
    Object connect(Continuation continuation);

    Object disconnect(Continuation continuation);
}
