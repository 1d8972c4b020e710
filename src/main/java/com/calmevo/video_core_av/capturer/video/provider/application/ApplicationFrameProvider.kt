package com.calmevo.video_core_av.capturer.video.provider.application

import android.content.Context
import com.calmevo.video_core_av.capturer.internal.video.provider.application.BaseApplicationFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

interface ApplicationFrameProvider : FrameProvider {

    companion object {

        /**
         * Held weakly, so an unused provider can be garbage collected and a later get() then
         * builds a new one.
         */
        private var currentProvider: WeakReference<BaseApplicationFrameProvider>? = null

        /**
         * Get the current [ApplicationFrameProvider]. A new provider will be instantiated
         * only if there is no current provider or if the current provider is not started.
         *
         * @param context the Context
         */
        fun get(context: Context): ApplicationFrameProvider {
            var provider = currentProvider?.get()
            // A provider that is not STARTED is never reused, so repeated calls while idle return
            // different instances.
            if (provider?.state != FrameProvider.State.STARTED) provider = null
            if (provider == null) {
                provider = BaseApplicationFrameProvider(context)
                currentProvider = WeakReference(provider)
            }
            return provider
        }
    }
}
