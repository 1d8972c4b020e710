package com.calmevo.video_networking.configuration

import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient

/**
 * Interface defining a set of requirements to configure the network layer.
 */
interface Configuration {

    /**
     * Client application identifier.
     */
    val appId: String

    /**
     * Environment to contact.
     */
    val environment: Environment

    /**
     * Region to contact.
     */
    val region: Region

    /**
     * Http stack instance.
     */
    val httpStack: OkHttpClient

    /**
     * Logger instance.
     */
    val logger: PriorityLogger?

    /**
     * Endpoint for the configured parameters.
     */
    fun endpoint(): String {
        // The check compares names, so an unknown environment named "production" also adds
        // nothing. Every other environment adds a segment built from its name and ".".
        val env = environment.name.takeIf { it != Environment.Production.name }?.let { it.prependIndent(".") } ?: ""
        return "https://cs$env.${region.name}.videoservice.example"
    }

}
