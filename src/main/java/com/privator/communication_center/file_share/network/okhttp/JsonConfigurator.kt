package com.privator.communication_center.file_share.network.okhttp

import kotlinx.serialization.json.JsonBuilder

/**
 * Passed as builderAction, so every Json from JsonProvider gets these settings.
 */
internal object JsonConfigurator : (JsonBuilder) -> Unit {
    override fun invoke(p1: JsonBuilder) {
        // enables the three json builder flags used for decoding responses
        p1.apply {
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
