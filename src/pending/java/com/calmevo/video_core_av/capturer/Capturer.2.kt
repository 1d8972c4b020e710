package com.calmevo.video_core_av.capturer

/**
 * Creates a capturer configured by the given block
 */
public fun capturer(block: CapturerFactory.() -> Unit): Capturer = CapturerFactory(block).create()
