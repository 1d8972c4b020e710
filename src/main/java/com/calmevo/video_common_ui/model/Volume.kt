/*
 * Carries a current integer level with its min and max bounds, all fixed when constructed.
 */
package com.calmevo.video_common_ui.model

data class Volume(val current: Int, val min: Int, val max: Int)
