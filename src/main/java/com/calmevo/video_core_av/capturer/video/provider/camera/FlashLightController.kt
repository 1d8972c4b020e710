/*
 * Camera flashlight control: the try methods return a Boolean outcome, and enabled publishes
 * on/off state as a StateFlow.
 */
package com.calmevo.video_core_av.capturer.video.provider.camera

import kotlinx.coroutines.flow.StateFlow

interface FlashLightController {

    val isSupported: Boolean
    fun tryEnable(): Boolean
    fun tryDisable(): Boolean
    val enabled: StateFlow<Boolean>
}
