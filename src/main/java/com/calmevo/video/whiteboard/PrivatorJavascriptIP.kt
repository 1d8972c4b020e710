package com.calmevo.video.whiteboard

import android.webkit.JavascriptInterface

/**
 * A class that will represent the methods called inside the web content process on a WebView
 */
interface PrivatorJavascriptIP {

    /**
     * The namespace of the javascript interface
     */
    val namespace: String
        get() = "Privator"

    /**
     * The whiteboard method
     *
     * @param message the method argument
     */
    @JavascriptInterface
    fun whiteboard(message: String)
}
