/*
 * Configures a WebView subclass for the whiteboard once, at construction, enabling JavaScript, DOM
 * and database storage, file access, zoom controls and a wide viewport.
 */
package com.calmevo.video.whiteboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Whiteboard web view
 */
@SuppressLint("SetJavaScriptEnabled")
class WhiteboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : WebView(context, attrs, defStyleAttr, defStyleRes) {

    init {
        setInitialScale(1)
        settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            displayZoomControls = true
            setSupportZoom(true)
            builtInZoomControls = true
            allowFileAccess = true
            // This assignment comes after the LOAD_DEFAULT one above, so it is the cache mode in
            // effect once the view is built.
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            useWideViewPort = true
            setSupportZoom(true)
        }
    }
}
