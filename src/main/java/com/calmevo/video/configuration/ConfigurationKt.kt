/*
 * Adapts the public SDK configuration into the networking module's own configuration interface, so
 * that layer receives the same app id, HTTP client and logger, with environment and region
 * converted.
 */
@file:JvmName("ConfigurationKt")

package com.calmevo.video.configuration

import com.calmevo.video_networking.configuration.Configuration as CalmevoConfiguration
import com.calmevo.video_networking.configuration.Environment as CalmevoEnvironment
import com.calmevo.video_networking.configuration.Region as CalmevoRegion
import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient

internal fun Configuration.map(): CalmevoConfiguration = object : CalmevoConfiguration {
    override val appId: String = this@map.appId

    // Environment and region are rebuilt from their names by their own map extensions.
    override val environment: CalmevoEnvironment = this@map.environment.map()

    override val httpStack: OkHttpClient = this@map.httpStack

    override val logger: PriorityLogger? = this@map.logger

    override val region: CalmevoRegion = this@map.region.map()
}
