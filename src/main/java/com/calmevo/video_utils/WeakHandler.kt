package com.calmevo.video_utils

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * A [Handler] wrapper whose message queue holds the posted runnables only weakly: they are kept
 * alive by this object until they run or are removed, so a queued task never outlives (nor leaks)
 * the owner of the handler.
 */
class WeakHandler(looper: Looper) {
    private val handler = Handler(looper)
    private val pending: MutableSet<Holder> = Collections.synchronizedSet(HashSet())

    fun post(r: Runnable): Boolean = handler.post(wrap(r))

    fun postDelayed(r: Runnable, delayMillis: Long): Boolean = handler.postDelayed(wrap(r), delayMillis)

    /**
     * With a null [token] every pending runnable and message is removed, as with [Handler].
     */
    fun removeCallbacksAndMessages(token: Any?) {
        if (token == null) pending.clear()
        handler.removeCallbacksAndMessages(token)
    }

    private fun wrap(r: Runnable): Runnable {
        val holder = Holder(r)
        pending.add(holder)
        return WeakRunnable(WeakReference(holder), pending)
    }

    private class Holder(val runnable: Runnable)

    private class WeakRunnable(
        private val holder: WeakReference<Holder>,
        private val pending: MutableSet<Holder>
    ) : Runnable {
        override fun run() {
            val h = holder.get() ?: return
            if (pending.remove(h)) h.runnable.run()
        }
    }
}
