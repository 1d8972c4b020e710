/*
 * Sorts messages newest first by comparing creation times in reverse; a null message or
 * creationDate throws.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message

internal class CreationDateComparator : Comparator<Message> {
    override fun compare(lhs: Message?, rhs: Message?): Int {
        return compareValues(rhs?.creationDate?.time!!, lhs?.creationDate?.time!!)
    }
}
