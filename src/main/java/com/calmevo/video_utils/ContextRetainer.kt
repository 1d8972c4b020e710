/*
 * Stores the application context during androidx.startup initialization so other code can read it
 * statically through ContextRetainer.context.
 */
package com.calmevo.video_utils

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer

@SuppressLint("StaticFieldLeak")
class ContextRetainer : Initializer<Unit> {
    companion object {
        private lateinit var mContext: Context

        val context: Context
            get() = mContext
    }

    override fun create(ctx: Context) {
        // Reading context before this runs throws UninitializedPropertyAccessException.
        mContext = ctx.applicationContext
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
