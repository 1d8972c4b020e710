/*
 * Captures the host app's package name and version code into companion fields during
 * androidx.startup initialization. Name, version and toString work only after create has run;
 * earlier reads throw.
 */
package com.calmevo.video_utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.startup.Initializer

class HostAppInfo : Initializer<String> {
    companion object {
        private lateinit var mName: String
        private lateinit var mVersion: String

        val name: String
            get() = mName
        val version: String
            get() = mVersion

        override fun toString(): String {
            // Example: package com.example.app with version 42 gives Host/com.example.app/42.
            return "Host/$name/$version"
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun create(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        mName = context.packageName
        // API 28 and up reads longVersionCode; older releases widen the int versionCode to Long.
        mVersion = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            packageInfo?.longVersionCode
        else @Suppress("DEPRECATION") packageInfo?.versionCode?.toLong()).toString()

        return toString()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun toString() = Companion.toString()
}
