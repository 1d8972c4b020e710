/*
 * Draws an empty-state placeholder: a centred column holding an icon and a centred title, both
 * dimmed to medium content alpha, plus a preview that wraps it in the SDK theme.
 */
package com.calmevo.video_sdk.call.fileshare.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

/**
 * Padding is added to the caller's modifier rather than replacing it, so size or fill modifiers
 * passed in still apply; the 56dp bottom padding with none on top shifts the centred content
 * upward.
 */
@Composable
internal fun FileShareEmptyContent(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(start = 48.dp, end = 48.dp, bottom = 56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The whole empty state is drawn with a reduced content alpha
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Icon(
                painter = painterResource(id = R.drawable.ic_calmevo_file_share),
                contentDescription = null
            )
            // No explicit colour is set, so the text takes the current content colour at the
            // medium alpha provided above.
            Text(
                text = stringResource(id = R.string.calmevo_filelist_empty_content_title),
                style = MaterialTheme.typography.h6,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Preview
@Composable
internal fun FileShareEmptyContentPreview() {
    CalmevoTheme {
        // Surface supplies the theme's background and content colours, so the preview shows the
        // dimmed content against them.
        Surface {
            FileShareEmptyContent()
        }
    }
}
