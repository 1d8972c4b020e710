package com.calmevo.video_core_av.subscriber

/**
 * To chose the level of quality for subscribing audio video streams
 */
interface VideoQuality
