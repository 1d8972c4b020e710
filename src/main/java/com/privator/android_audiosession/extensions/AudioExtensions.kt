package com.privator.android_audiosession.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager

/**
 * Releases a Bluetooth SCO link left busy, so that a new start can take it
 */
internal fun AudioManager.unlockSco() {
    stopBluetoothSco()
    isBluetoothScoOn = false
}

/**
 * Whether the device has a loudspeaker
 */
fun Context.hasLoudspeaker(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)

/**
 * Whether the device has an earpiece, which only phones have
 */
fun Context.hasEarpiece(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
