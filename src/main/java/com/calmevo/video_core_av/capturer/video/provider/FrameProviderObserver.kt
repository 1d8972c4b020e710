/*
 * Callbacks a FrameProvider sends on start, stop, dispose and failure, each with the provider
 * itself.
 */
package com.calmevo.video_core_av.capturer.video.provider

interface FrameProviderObserver {

    fun onStart(provider: FrameProvider)

    fun onStop(provider: FrameProvider)

    fun onDispose(provider: FrameProvider)

    fun onFailure(provider: FrameProvider, exception: FrameProvider.Exception)
}
