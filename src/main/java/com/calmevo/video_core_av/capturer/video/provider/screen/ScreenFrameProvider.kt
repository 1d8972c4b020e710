package com.calmevo.video_core_av.capturer.video.provider.screen

import android.content.Context
import android.content.Intent
import com.calmevo.video_core_av.capturer.internal.video.provider.screen.ScreenShareFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Capture frames from screen.
 */
interface ScreenFrameProvider : FrameProvider {

    /**
     * The contract factory
     */
    companion object {

        /**
         * Weak, so this cache never keeps a provider alive after callers drop it.
         */
        private var currentProvider: WeakReference<ScreenFrameProvider>? = null;

        /**
         * Get a ScreenFrameProvider, reusing the current one while it is started
         * @param context The context
         * @param permissionResult The requested media projection permission result intent
         */
        fun get(
            context: Context,
            permissionResult: Intent
        ): ScreenFrameProvider {
            var outProvider = currentProvider?.get();
            // A provider that was collected, never started or already stopped is not reused; a new
            // one is built from this permissionResult.
            if (outProvider?.state != FrameProvider.State.STARTED)
                outProvider = null

            return outProvider
                ?:
                ScreenShareFrameProvider(
                    context = context,
                    screenSharePermissionsData = permissionResult
                ).also {
                    currentProvider = WeakReference(it)
                }
        }
    }
}
