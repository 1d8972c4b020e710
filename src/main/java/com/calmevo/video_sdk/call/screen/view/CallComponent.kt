package com.calmevo.video_sdk.call.screen.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.calmevo.video_sdk.R

/**
 * The screen of a call that is up. Back calls [onBackPressed]. The streams (each opened
 * fullscreen through [onStreamFullscreenClick]), the call actions and the user messages come
 * with the call view model.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun CallComponent(
    maxWidth: Dp,
    onBackPressed: () -> Unit,
    onStreamFullscreenClick: (String?) -> Unit,
    shouldShowUserMessages: Boolean
) {
    BackHandler(onBack = onBackPressed)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = stringResource(id = R.string.calmevo_call_connected), color = Color.White, style = MaterialTheme.typography.h5)
    }
}
