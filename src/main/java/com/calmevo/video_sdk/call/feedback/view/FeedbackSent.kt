/*
 * Shows the thanks shown after a vote: a title and a close button that hands control back through
 * onDismiss.
 */
package com.calmevo.video_sdk.call.feedback.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmevo.video_sdk.R

/**
 * Thanks the user once the feedback is sent; close calls [onDismiss].
 */
@Composable
internal fun FeedbackSent(onDismiss: () -> Unit) {
    // Same padding and spacing as the feedback form, so the switch keeps the layout steady.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only a title, with no other content.
        Text(text = stringResource(id = R.string.calmevo_feedback_sent), style = MaterialTheme.typography.h6)
        // The only way out of this screen, apart from the system back handling.
        Button(onClick = onDismiss) {
            Text(text = stringResource(id = R.string.calmevo_feedback_close), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Preview with a no-op dismiss.
 */
@Preview
@Composable
internal fun FeedbackSentPreview() {
    Surface {
        FeedbackSent({ })
    }
}
