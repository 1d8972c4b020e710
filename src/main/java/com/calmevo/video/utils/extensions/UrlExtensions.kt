package com.calmevo.video.utils.extensions

import android.util.Patterns

/**
 * Check if the string is a web url
 *
 * @return the state of the string
 */
inline val String.isWebUrl
    get() = Patterns.WEB_URL.matcher(this).matches()
