package com.calmevo.video_utils

import android.os.Build

/**
 * The SDK's name and version, as sent to the backend; [toString] is the User-Agent.
 */
object IntegrationInfo {

    data class LibInfo(val name: String, val version: String)

    val libInfo: LibInfo? = LibInfo(name = "calmevo-video-android", version = "1.0.0")

    /**
     * For example `calmevo-video-android/1.0.0 (Android 14; Google Pixel 8) Host/com.example.app/42`.
     */
    override fun toString(): String =
        "${libInfo?.name}/${libInfo?.version} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}) $HostAppInfo"
}
