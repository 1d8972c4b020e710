/*
 * Renders ConversationComponent with one incoming message and one of the user's own, then checks
 * every semantics text in tree order. It then types into the input field and sends, checking that
 * the callback received the typed text and that the field is empty afterwards.
 */
package com.calmevo.video_sdk

import com.calmevo.video_sdk.chat.conversation.ConversationComponent
import com.calmevo.video_sdk.chat.conversation.model.ConversationState
import com.calmevo.video_sdk.chat.conversation.model.Message
import com.calmevo.video_sdk.common.immutablecollections.ImmutableList
import com.calmevo.video_sdk.theme.CalmevoTheme
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationComponentTest {

    @Test
    fun listsTheMessagesAndSendsTheTypedText() {
        val sent = mutableListOf<String>()
        val messages = listOf(
            Message.OtherMessage("bob", "1", "Hi", "10:00"),
            Message.MyMessage("2", "Hello Bob", "10:01", MutableStateFlow(Message.State.Read))
        )
        val screen = ComposeScreen {
            CalmevoTheme {
                // participantsDetails maps the sender id of the incoming message to the name that
                // is shown above it.
                ConversationComponent(ConversationState(ImmutableList(messages)), participantsDetails = mapOf("bob" to "Bob"), onMessageSend = { sent += it })
            }
        }
        // Index 5 is the input field's editable text, which is empty before anything is typed.
        assertEquals(listOf("Bob", "Hi", "10:00", "Hello Bob", "10:01", "", "Message", "Send"), screen.texts())

        screen.type("See you")
        screen.click("Send")
        assertEquals(listOf("See you"), sent)
        // The same slot is empty again after sending, so the field is cleared once the text has
        // been sent.
        assertEquals("", screen.texts()[5])
    }
}
