/*
 * Pairs two independent flags, isAllowed and neverAskAgain, in a data class compared by value.
 */
package com.calmevo.video_common_ui.model

data class Permission(val isAllowed: Boolean, val neverAskAgain: Boolean)
