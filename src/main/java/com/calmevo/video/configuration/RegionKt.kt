/*
 * Converts a region to the networking module's type using only its name.
 */
@file:JvmName("RegionKt")

package com.calmevo.video.configuration

import com.calmevo.video_networking.configuration.Region as CalmevoRegion

internal fun Region.map(): CalmevoRegion = CalmevoRegion.create(name)
