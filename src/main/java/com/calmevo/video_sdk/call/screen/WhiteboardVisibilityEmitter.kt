package com.calmevo.video_sdk.call.screen

/**
 * Emit whiteboard visibility.
 */
internal suspend fun emitWhiteboardVisibility(visible: Boolean, onWhiteboardVisibility: ((Boolean) -> Unit)) =
  onWhiteboardVisibility(visible)
