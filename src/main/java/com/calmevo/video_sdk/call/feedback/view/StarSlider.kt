/*
 * Draws a tappable row of circular stars for a rating. It holds no state of its own: the caller
 * passes the current value and stores whatever onChange reports.
 */
package com.calmevo.video_sdk.call.feedback.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.R

/**
 * A row of [levels] stars; the first [value] are filled. Tapping the n-th star reports n.
 */
@Composable
internal fun StarSlider(
    value: Float,
    onChange: (Float) -> Unit,
    levels: Int = 5,
    modifier: Modifier = Modifier
) {
    // The 8 dp spacing sits between stars only, not around the row.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Stars are counted from 1. With value 3f and 5 levels, stars 1 to 3 are filled and 4 and
        // 5 dimmed; a value of 2.5 fills stars 1 and 2.
        for (level in 1..levels) {
            // Each star has its own spoken label carrying its level and the total, since the boxes
            // show no text.
            val description = stringResource(id = R.string.calmevo_feedback_star, level, levels)
            // Filled stars use the secondary colour, and the others use onSurface at 20% alpha.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        color = if (level <= value) MaterialTheme.colors.secondary else MaterialTheme.colors.onSurface.copy(alpha = 0.2f),
                        shape = CircleShape
                    )
                    .clickable { onChange(level.toFloat()) }
                    .semantics { contentDescription = description }
            )
        }
    }
}

@Preview
@Composable
internal fun StarSliderPreview() {
    Surface {
        // Preview with three of five stars filled.
        StarSlider(3f, {}, 5, Modifier.padding(10.dp))
    }
}
