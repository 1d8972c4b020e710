package com.calmevo.video_core_av.capturer.video.provider.camera

import yg.j0_2

/**
 * Reached through CameraFrameProvider.flashLight, which may be null.
 */
interface FlashLightController {

    fun isSupported(): Boolean
    fun tryEnable(): Boolean
    fun tryDisable(): Boolean
    fun getEnabled(): j0_2
}
