/*
 * Wraps an OkHttp call as a handler that cancels it, ignoring any exception from cancel.
 */
package com.privator.communication_center.file_share.utils.extensions

import okhttp3.Call

internal class CancelCallHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { call.cancel() }
    }
}
