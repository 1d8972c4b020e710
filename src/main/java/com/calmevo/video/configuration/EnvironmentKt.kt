/*
 * Converts an environment to the networking module's type using only its name.
 */
@file:JvmName("EnvironmentKt")

package com.calmevo.video.configuration

import com.calmevo.video_networking.configuration.Environment as CalmevoEnvironment

internal fun Environment.map(): CalmevoEnvironment = CalmevoEnvironment.create(name)
