package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal

import com.calmevo.video_utils.FieldProperty
import kotlinx.coroutines.Job

// Per-instance job storage attached to the participant from outside the class, initially empty
internal var ChatChannelMeChannelParticipant.syncTypingWithRemoteJob: Job? by FieldProperty { null }
