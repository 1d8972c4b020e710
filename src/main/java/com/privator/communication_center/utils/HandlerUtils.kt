package com.privator.communication_center.utils

import android.os.HandlerThread
import android.os.Looper
import com.calmevo.video_utils.WeakHandler

// Helpers for executing functions on different threads

// The main thread weak handler
private val mainHandler: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

// The io thread weak handler
private val ioHandler: WeakHandler by lazy {
    // The thread is created and started only on first use of ioHandler and is never quit here; all
    // io posts run on it in order.
    HandlerThread("ioThread").run {
        start()
        WeakHandler(looper)
    }
}

val handlerIo: WeakHandler
    get() = ioHandler

val handlerMain: WeakHandler
    get() = mainHandler

/** Post the function [func] on the io thread*/
fun postToIo(func: () -> Unit) = post(handlerIo, func)

/** Post the function [func] on the main thread*/
fun postToMain(func: () -> Unit) = post(handlerMain, func)

/** Post the [functions] on the [handler], or invoke them right away when there is no handler */
fun post(handler: WeakHandler?, vararg functions: () -> Unit): Unit =
    when {
        // With no handler, the functions run right away on the calling thread, in the given order.
        handler == null -> functions.forEach { it.invoke() }
        else -> functions.forEach { handler.post { it.invoke() } }
    }
