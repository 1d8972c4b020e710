package com.calmevo.video_sdk.call.screen

import androidx.compose.runtime.MutableState

/**
 * Whiteboard displayed getter.
 */
@Suppress("FunctionName")
internal fun WhiteboardDisplayedGetter(
    isWhiteboardDisplayed: MutableState<Boolean>
) = { isWhiteboardDisplayed.value }
