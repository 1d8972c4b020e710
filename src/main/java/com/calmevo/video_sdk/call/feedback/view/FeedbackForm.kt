/*
 * Collects a star rating and an optional comment and passes them up unchanged. Both values live in
 * saveable state, so they survive rotation and recreation. What follows a vote is left to the
 * caller; CallFeedback in the call activity switches to the thanks screen.
 */
package com.calmevo.video_sdk.call.feedback.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmevo.video_sdk.R

/**
 * The call feedback form: a star rating and a comment. Vote sends both through [onSubmit]; close
 * calls [onDismiss].
 */
@Composable
internal fun FeedbackForm(onSubmit: (Float, String) -> Unit, onDismiss: () -> Unit) {
    // 0 means that no star has been picked yet.
    var rating by rememberSaveable { mutableFloatStateOf(0f) }
    var comment by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(id = R.string.calmevo_feedback_title), style = MaterialTheme.typography.h6)
        // Tapping star n sets the rating to n.
        StarSlider(value = rating, onChange = { rating = it })
        OutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            label = { Text(text = stringResource(id = R.string.calmevo_feedback_comment)) },
            modifier = Modifier.fillMaxWidth()
        )
        // Stays disabled until a star is picked, so a submitted rating is at least 1; the comment
        // may be empty.
        Button(onClick = { onSubmit(rating, comment) }, enabled = rating > 0f) {
            Text(text = stringResource(id = R.string.calmevo_feedback_vote), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Closing submits nothing; whatever was typed is dropped with the form.
        TextButton(onClick = onDismiss) {
            Text(text = stringResource(id = R.string.calmevo_feedback_close))
        }
    }
}

/**
 * Preview with no-op callbacks.
 */
@Preview
@Composable
internal fun FeedbackFormPreview() {
    Surface {
        FeedbackForm({ _: Float, _: String -> }, { })
    }
}
