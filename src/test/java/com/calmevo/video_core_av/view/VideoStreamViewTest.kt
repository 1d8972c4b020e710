/*
 * Places a VideoStreamView in a Robolectric activity. After a room is joined and a stream
 * published, the view's TextureViewRenderer must report onRenderingStarted to its status observer
 * once play is called. A corner radius set after layout must give the view a clip path. Each test
 * starts from a plain HTTP stack and ends by destroying every room.
 */
package com.calmevo.video_core_av.view

import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.joined
import com.calmevo.video_core_av.plainCoreHttpStack
import com.calmevo.video_core_av.publish
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.view.renderer.TextureViewRenderer
import com.calmevo.video_utils.clipPath
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A stream view inflates its renderer and starts rendering a published stream (J15). */
@RunWith(RobolectricTestRunner::class)
class VideoStreamViewTest {

    @Before
    fun plainStack() = plainCoreHttpStack()

    @After
    fun leave() = Room.destroyAll()

    @Test
    fun playingAPublishedStreamStartsRenderingIt() {
        val (room, _) = joined("render")
        val (publisher, _) = publish(room)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = VideoStreamView(activity)
        activity.setContentView(view)
        assertTrue(view.viewRenderer() is TextureViewRenderer)
        val events = Events()
        // The observer is added before play, so the event that play triggers can be recorded.
        view.addViewStatusObserver(events.observer<OnViewStatusObserver>())
        view.play(publisher.stream)
        events.await("onRenderingStarted")
    }

    @Test
    fun cornerRadiusSetAfterLayoutShapesTheClip() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = VideoStreamView(activity)
        activity.setContentView(view)
        // Running the main looper's queued work lets layout happen, so the radius below is set on
        // a view already laid out, which the next assertion checks first.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.isLaidOut)
        view.setCornerRadius<VideoStreamView>(20f)
        assertNotNull(view.clipPath)
    }
}
