package com.calmevo.video_sdk.call.screen

/**
 * Emit file share visibility.
 */
internal suspend fun emitFileShareVisibility(visible: Boolean, onFileShareVisibility: ((Boolean) -> Unit)) =
  onFileShareVisibility(visible)
