package com.calmevo.video.conversation

/**
 * The messages sent by the chat participants except me
 */
interface OtherMessage : Message {

    /**
     *  Mark the message as read and send the read receipt to the creator
     */
    fun markAsRead()
}
