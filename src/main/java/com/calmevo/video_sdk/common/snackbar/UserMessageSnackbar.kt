/*
 * Shows a bold title and, when one is given, a message below it inside a Material Snackbar that
 * can be swiped away. The dismiss state is remembered in the composition, and its value is not
 * read here, so a swipe only moves the snackbar out of view and nothing is reported to the caller.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.foundation.layout.Column
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Snackbar
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.Text
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * An in-call user message: a bold title and an optional message, swiped away to dismiss.
 */
@OptIn(ExperimentalMaterialApi::class)
@Suppress("DEPRECATION")
@Composable
internal fun UserMessageInfoSnackbar(title: String, message: String? = null) {
    // The empty background lambda leaves nothing drawn behind the snackbar while it is being
    // swiped.
    SwipeToDismiss(state = rememberDismissState(), background = {}) {
        Snackbar {
            Column {
                Text(text = title, fontWeight = FontWeight.Bold)
                if (message != null) Text(text = message)
            }
        }
    }
}
