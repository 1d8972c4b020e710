/*
 * Declares two extension properties on ChatUser through FieldProperty delegates: a nullable
 * Deferred job starting as null, which ChatSubscriptionManager cancels and resets, and a
 * String-to-Boolean map held in a MutableSharedStateFlow.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.MutableSharedStateFlow
import java.util.HashMap
import kotlinx.coroutines.Deferred

internal var ChatUser.subscriptionJob: Deferred<*>? by  FieldProperty { null }

internal val ChatUser.subscriptionMap by FieldProperty {
    MutableSharedStateFlow(HashMap<String, Boolean>())
}
