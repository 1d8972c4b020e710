package com.calmevo.video.configuration

import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient

/**
 * Configuration to initialize the SDK
 *
 * @property appId the application id
 * @property environment the environment to which the application will make requests
 * @property region the region in which the application is registered
 * @property httpStack a specific http stack for custom http request handling
 * @property logger a specific logger for custom log handling
 */
public data class Configuration(
    val appId: String,
    val environment: Environment,
    val region: Region,
    val httpStack: OkHttpClient = OkHttpClient(),
    val logger: PriorityLogger? = null
)
