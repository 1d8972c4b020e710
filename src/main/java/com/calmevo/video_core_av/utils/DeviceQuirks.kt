package com.calmevo.video_core_av.utils

import android.os.Build

/**
 * Detection of known headset devices
 */
object DeviceQuirks {

    /**
     * Lazy, so each flag is computed once per process. Matching is case-sensitive, and Glass needs
     * both manufacturer and device to match.
     */
    private val googleGlassFlag by lazy {
        Build.MANUFACTURER.equals(
            "Google",
            ignoreCase = false
        ) && Build.DEVICE.equals("glass_v3", ignoreCase = false)
    }

    private val vuzixFlag by lazy {
        Build.MANUFACTURER.equals(
            "vuzix",
            ignoreCase = false
        )
    }

    private val realWearFlag by lazy {
        Build.MANUFACTURER.equals(
            "RealWear inc.",
            ignoreCase = false
        )
    }

    private val epsonFlag by lazy {
        Build.MANUFACTURER.equals(
            "EPSON",
            ignoreCase = false
        )
    }

    /**
     * Is ‘Glass’ currently active
     */
    val isGoogleGlass: Boolean
        get() = googleGlassFlag

    /**
     * Is ‘EPSON’ currently active
     */
    val isEpson: Boolean
        get() = epsonFlag

    /**
     * Is ‘RealWear’ currently active
     */
    val isRealWear: Boolean
        get() = realWearFlag

    /**
     * Is one of the above headsets currently active
     */
    val isKnownHeadset: Boolean
        get() = knownHeadsetFlag

    /**
     * Combines every headset flag, RealWear included. Like the others, it is computed once on
     * first read.
     */
    private val knownHeadsetFlag by lazy {
        isGoogleGlass || isVuzix || isRealWear || isEpson
    }

    private val restrictedAudioFlag by lazy {
        isGoogleGlass || isVuzix || isEpson
    }

    /**
     * Is ‘Vuzix’ currently active
     */
    val isVuzix: Boolean
        get() = vuzixFlag
}
