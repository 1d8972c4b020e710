package com.privator.android_audiosession.session

import android.Manifest
import android.os.Build
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.extensions.hasPermission
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the "nearby devices" permission (BLUETOOTH_CONNECT, Android 12 and above; granted at
 * install below). Advanced Bluetooth routing needs it; without it only a generic SCO headset is used.
 */
object BluetoothNearbyDevicesPermissionObserver {

    private val mutableHasNearbyDevicesPermission = MutableStateFlow(false)

    /**
     * The permission is checked again on every read, and collectors get the change it finds.
     */
    val hasNearbyDevicesPermission: StateFlow<Boolean>
        get() = mutableHasNearbyDevicesPermission.apply {
            value = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextRetainer.context.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        }
}
