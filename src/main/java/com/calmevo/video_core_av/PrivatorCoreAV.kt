package com.calmevo.video_core_av

import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient

/**
 * CoreAV module entry point
 */
sealed class PrivatorCoreAV private constructor (
    /**
     * The http stack
     */
    var httpStack: OkHttpClient
) {

    /**
     * The logger used by the Audio Video module.
     */
    var logger: PriorityLogger? = null
        set(value) {
            // The logger is also handed to WebRtcEnvironment, so null clears it there too.
            field = value
            WebRtcEnvironment.logger = value
        }

    /**
     * Default is the only instance; the private constructor allows no other.
     */
    companion object Default : PrivatorCoreAV(OkHttpClient())
}
