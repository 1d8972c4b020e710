/*
 * Builds the Json instance with the settings from JsonConfigurator; passing it to lazy creates it
 * on first use.
 */
package com.privator.communication_center.file_share.network.okhttp

import kotlinx.serialization.json.Json

internal object JsonProvider : () -> Json {
    override fun invoke(): Json {
        return Json(builderAction = JsonConfigurator)
    }
}
