/*
 * Streams the app's own screen. Lifecycle callbacks registered in onInit keep a weak reference to
 * the latest resumed activity, and drawWindow, a main-thread runnable posted by onStart, draws
 * that activity's decor view into a bitmap, dispatches it and reposts itself each frame period.
 * onStop and onDispose cancel the pending run. onInit must come first, because without a
 * dispatcher the runnable returns without reposting.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.application.ApplicationFrameProvider
import java.lang.ref.WeakReference

/**
 * Shares the application's own screen: while started, it draws the shown activity's window
 * (the context itself when it is an activity, otherwise the last resumed one) through
 * [ViewFrameCapturer] once per frame period and dispatches the drawing.
 */
internal class BaseApplicationFrameProvider(private val context: Context) : ApplicationFrameProvider {

    override var frameQuality: FrameQuality = FrameQuality()

    private var frameDispatcher: FrameDispatcher? = null

    /**
     * Held weakly so the provider does not keep a finished activity alive; an activity context is
     * the target until another activity resumes.
     */
    private var resumedActivity: WeakReference<Activity>? = (context as? Activity)?.let { WeakReference(it) }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            resumedActivity = WeakReference(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val drawWindow = object : Runnable {
        override fun run() {
            // Once the state is no longer STARTED, returning here also ends the loop, since the
            // repost below is skipped.
            if (state != FrameProvider.State.STARTED) return
            val dispatcher = frameDispatcher ?: return
            // A view not yet laid out, at zero width or height, skips this frame, but the loop
            // still reposts.
            resumedActivity?.get()?.window?.decorView?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                ViewFrameCapturer(view).capture(Canvas(bitmap), dispatcher) {
                    dispatcher.dispatch(VideoFrame.create(bitmap))
                }
            }
            // The period is 1000 / fps in whole milliseconds, e.g. 15 fps gives 66 ms; an fps of 0
            // or less is clamped to 1, giving 1000 ms.
            mainHandler.postDelayed(this, 1000L / frameQuality.fps.coerceAtLeast(1))
        }
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        this.frameDispatcher = frameDispatcher
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityTracker)
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        mainHandler.post(drawWindow)
        super.onStart(width, height, fps)
    }

    override fun onStop() {
        mainHandler.removeCallbacks(drawWindow)
        super.onStop()
    }

    override fun onDispose() {
        mainHandler.removeCallbacks(drawWindow)
        (context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(activityTracker)
        // Clearing the dispatcher makes captureFrame do nothing and stops any later run at the
        // dispatcher check.
        frameDispatcher = null
        super.onDispose()
    }

    override fun captureFrame(listener: CaptureFrameListener) {
        frameDispatcher?.captureFrame(listener)
    }
}
