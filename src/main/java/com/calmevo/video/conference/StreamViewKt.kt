@file:JvmName("StreamViewKt")

package com.calmevo.video.conference

/**
 * Returns the core rendering view hosted by this view, if any.
 */
fun VideoStreamView?.toCore(): com.calmevo.video_core_av.view.VideoStreamView? =
    this?.getChildAt(0) as? com.calmevo.video_core_av.view.VideoStreamView
