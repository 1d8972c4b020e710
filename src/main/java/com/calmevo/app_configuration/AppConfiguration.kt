/*
 * Holds the demo app's settings as one immutable value and moves it between a private
 * SharedPreferences file and a configuration JSON object. save writes every field under its
 * snake_case key. load and the JSON read both go through the private read, which takes a string
 * getter, a boolean getter and a fallback configuration, so both sources share one key list. Keys
 * missing from preferences fall back to the constructor defaults, while keys missing from the JSON
 * keep the values of the configuration passed in. A new field must be added to save and to the
 * private read under the same key.
 */
package com.calmevo.app_configuration

import android.content.Context
import org.json.JSONObject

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
    /**
     * apply queues the disk write, but the in-memory preferences change at once, so a load right
     * after this already returns the new values.
     */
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
            return read(AppConfiguration(), { key, d -> p.getString(key, d)!! }, p::getBoolean)
        }

        /**
         * The values a configuration QR code's JSON object holds, named as [save] names them, over
         * [saved]; null when it names none of them.
         */
        fun read(saved: AppConfiguration, json: JSONObject): AppConfiguration? {
            // Either getter sets this as soon as the JSON has any one of the keys. The getters run
            // while the constructor arguments are evaluated, so named is final before the return.
            var named = false
            val read = read(
                saved,
                { key, d -> named = named || json.has(key); json.optString(key, d) },
                { key, d -> named = named || json.has(key); json.optBoolean(key, d) },
            )
            // For example, {"region":"us"} gives saved with region us, while {"foo":1} gives null
            // even though read built a full copy of saved.
            return read.takeIf { named }
        }

        /**
         * d supplies each fallback, and each getter is called once per field, in the order of the
         * arguments below.
         */
        private fun read(d: AppConfiguration, string: (String, String) -> String, boolean: (String, Boolean) -> Boolean): AppConfiguration {
            return AppConfiguration(
                appId = string("app_id", d.appId),
                apiKey = string("api_key", d.apiKey),
                demoBackendUrl = string("demo_backend_url", d.demoBackendUrl),
                environment = string("environment", d.environment),
                region = string("region", d.region),
                pushProvider = string("push_provider", d.pushProvider),
                firebaseProjectNumber = string("firebase_project_number", d.firebaseProjectNumber),
                firebaseProjectId = string("firebase_project_id", d.firebaseProjectId),
                firebaseMobileAppId = string("firebase_mobile_app_id", d.firebaseMobileAppId),
                firebaseApiKey = string("firebase_api_key", d.firebaseApiKey),
                hmsAppId = string("hms_app_id", d.hmsAppId),
                leakCanary = boolean("leak_canary", d.leakCanary),
                mockUserDetails = string("mock_user_details", d.mockUserDetails),
                watermarkImage = string("watermark_image", d.watermarkImage),
                watermarkText = string("watermark_text", d.watermarkText),
            )
        }
    }
}
