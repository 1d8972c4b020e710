package com.calmevo.app_configuration

import android.content.Context

/**
 * The demo app's configuration, kept in the app's preferences: what the configuration screen
 * edits, and where the login screen finds the demo backend and its api key.
 */
data class AppConfiguration(
    val appId: String = "",
    val apiKey: String = "",
    val demoBackendUrl: String = "http://127.0.0.1:8080",
    val environment: String = "sandbox",
    val region: String = "europe",
    val pushProvider: String = "none",
    val firebaseProjectNumber: String = "",
    val firebaseProjectId: String = "",
    val firebaseMobileAppId: String = "",
    val firebaseApiKey: String = "",
    val hmsAppId: String = "",
    val leakCanary: Boolean = false,
    val mockUserDetails: String = CUSTOM,
    val watermarkImage: String = "",
    val watermarkText: String = "",
) {
    fun save(context: Context) {
        preferences(context).edit()
            .putString("app_id", appId)
            .putString("api_key", apiKey)
            .putString("demo_backend_url", demoBackendUrl)
            .putString("environment", environment)
            .putString("region", region)
            .putString("push_provider", pushProvider)
            .putString("firebase_project_number", firebaseProjectNumber)
            .putString("firebase_project_id", firebaseProjectId)
            .putString("firebase_mobile_app_id", firebaseMobileAppId)
            .putString("firebase_api_key", firebaseApiKey)
            .putString("hms_app_id", hmsAppId)
            .putBoolean("leak_canary", leakCanary)
            .putString("mock_user_details", mockUserDetails)
            .putString("watermark_image", watermarkImage)
            .putString("watermark_text", watermarkText)
            .apply()
    }

    companion object {
        /** Mock user details: made up by the app, or loaded from a server. */
        const val CUSTOM = "custom"
        const val REMOTE = "remote"

        private fun preferences(context: Context) =
            context.getSharedPreferences("app_configuration", Context.MODE_PRIVATE)

        fun load(context: Context): AppConfiguration {
            val p = preferences(context)
            val d = AppConfiguration()
            return AppConfiguration(
                appId = p.getString("app_id", d.appId)!!,
                apiKey = p.getString("api_key", d.apiKey)!!,
                demoBackendUrl = p.getString("demo_backend_url", d.demoBackendUrl)!!,
                environment = p.getString("environment", d.environment)!!,
                region = p.getString("region", d.region)!!,
                pushProvider = p.getString("push_provider", d.pushProvider)!!,
                firebaseProjectNumber = p.getString("firebase_project_number", d.firebaseProjectNumber)!!,
                firebaseProjectId = p.getString("firebase_project_id", d.firebaseProjectId)!!,
                firebaseMobileAppId = p.getString("firebase_mobile_app_id", d.firebaseMobileAppId)!!,
                firebaseApiKey = p.getString("firebase_api_key", d.firebaseApiKey)!!,
                hmsAppId = p.getString("hms_app_id", d.hmsAppId)!!,
                leakCanary = p.getBoolean("leak_canary", d.leakCanary),
                mockUserDetails = p.getString("mock_user_details", d.mockUserDetails)!!,
                watermarkImage = p.getString("watermark_image", d.watermarkImage)!!,
                watermarkText = p.getString("watermark_text", d.watermarkText)!!,
            )
        }
    }
}
