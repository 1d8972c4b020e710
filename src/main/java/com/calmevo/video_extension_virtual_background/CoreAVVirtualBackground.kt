/*
 * Exposes the virtual background availability flag to Java as a static property.
 */
package com.calmevo.video_extension_virtual_background

object CoreAVVirtualBackground {
    @JvmStatic
    val isAvailable get() = VIRTUAL_BACKGROUND_IS_AVAILABLE
}
