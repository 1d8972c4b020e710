package com.calmevo.video_core_av

/**
 * A function literal with receiver to configure CoreAV.
 */
typealias PrivatorCoreAVConfiguration = PrivatorCoreAV.() -> Unit

/**
 * Provide access to the instance of PrivatorCoreAV. It allows to customize the core av configuration.
 * @param instance The customization function.
 * @return PrivatorCoreAV the sdk instance
 */
inline fun PrivatorCoreAV(instance: PrivatorCoreAVConfiguration): PrivatorCoreAV = PrivatorCoreAV.Default.apply(instance)
