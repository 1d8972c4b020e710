/*
 * Declares the compile-time availability constant that CoreAVVirtualBackground.isAvailable
 * returns.
 */
@file:JvmName("CoreAVVirtualBackgroundKt")

package com.calmevo.video_extension_virtual_background

internal const val VIRTUAL_BACKGROUND_IS_AVAILABLE = true
