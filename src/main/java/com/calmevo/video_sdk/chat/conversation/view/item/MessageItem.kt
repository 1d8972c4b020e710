/*
 * Draws one chat message as a tinted, rounded bubble: on the left for another participant and on
 * the right for the local user. Both public items wrap a full-width Row, whose arrangement picks
 * the side, and hand the message to the private MessageBubble. The tint is the theme's onSurface
 * at 10% alpha for others and its primary colour at 20% for the local user. MessageBubble uses
 * isFirst and isLast only for spacing and the sender name, and the MyMessage delivery state flow
 * is not read here.
 */
package com.calmevo.video_sdk.chat.conversation.view.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.chat.conversation.model.Message
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Another participant's message, on the left. [username] is shown above the first message of a
 * group; [isFirst]/[isLast] tell where the message sits in a run of messages from one sender.
 */
@Composable
internal fun OtherMessageItem(
    message: Message.OtherMessage,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    username: String? = null,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        MessageBubble(message, isFirst, isLast, username, MaterialTheme.colors.onSurface.copy(alpha = 0.1f))
    }
}

/**
 * The local user's message, on the right.
 */
@Composable
internal fun MyMessageItem(
    message: Message.MyMessage,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Without fillMaxWidth the Row would be only as wide as the bubble, and Arrangement.End would
    // have no free space to push the bubble to the right edge.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // The username is always null here, so the local user's bubble never shows a name line.
        MessageBubble(message, isFirst, isLast, null, MaterialTheme.colors.primary.copy(alpha = 0.2f))
    }
}

@Composable
private fun MessageBubble(message: Message, isFirst: Boolean, isLast: Boolean, username: String?, color: androidx.compose.ui.graphics.Color) {
    // The outer vertical padding is 4.dp when the message starts or ends a run and 1.dp otherwise.
    // For example, a run of three gives 4, 1 and 4 dp above and below each bubble, and a lone
    // message with isFirst and isLast both true gets 4.dp.
    Surface(
        color = color,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = if (isFirst || isLast) 4.dp else 1.dp)
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
            // The name line appears only when both isFirst is true and a username is given, so a
            // name passed with a later message of a run is dropped.
            if (isFirst && username != null) Text(text = username, fontWeight = FontWeight.Bold)
            Text(text = message.text)
            // The time is shown exactly as given, since the string arrives already formatted, in
            // the smaller caption style.
            Text(text = message.time, style = MaterialTheme.typography.caption)
        }
    }
}

@Preview
@Composable
internal fun OtherMessageItemPreview() {
    Surface {
        OtherMessageItem(
            Message.OtherMessage(
                "userId8",
                "id8",
                "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
                "15:01"
            )
        )
    }
}

@Preview
@Composable
internal fun MyMessageItemPreview() {
    Surface {
        MyMessageItem(
            Message.MyMessage(
                "id8",
                "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
                "15:01",
                MutableStateFlow(Message.State.Read)
            )
        )
    }
}
