package com.calmevo.video.conversation

/**
 * The messages of the chat
 */
interface Messages {

    /**
     *  All the messages of the chat
     */
    val list: List<Message>

    /**
     * The messages sent by me
     */
    val my: List<Message>

    /**
     * The messages sent by the chat participants except for me
     */
    val other: List<OtherMessage>
}
