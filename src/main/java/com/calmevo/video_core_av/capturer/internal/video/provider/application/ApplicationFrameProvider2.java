/*
 * Abstract class with no members beyond the implicit default constructor.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.application;

public abstract class ApplicationFrameProvider2 {
}
