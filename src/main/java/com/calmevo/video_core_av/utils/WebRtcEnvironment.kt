/*
 * Holds a shared set of WebRTC objects, each created lazily on first use and reached through the
 * companion object. Reading peerConnectionFactory starts the chain: it initializes WebRTC with
 * initializationOptions, builds encoder and decoder factories on the shared EGL context, and
 * attaches the audio device module. When logger is set, WebRTC's log messages go through
 * onWebRtcLog into it, chosen by severity.
 */
package com.calmevo.video_core_av.utils

import com.calmevo.video_core_av.utils.extensions.toLoggingSeverity
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.logging.PriorityLogger
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglHelper
import org.webrtc.Loggable
import org.webrtc.Logging.Severity
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRtc environment
 */
sealed class WebRtcEnvironment(var logger: PriorityLogger? = null) {
    /**
     * The companion is itself an instance, so WebRtcEnvironment.eglBase and the other values are
     * reached without creating one.
     */
    companion object : WebRtcEnvironment()

    /**
     * Get egl helper instance
     */
    val eglBase: EglBase by lazy { EglHelper.create() }

    /**
     * Get audio device module instance
     */
    val audioDeviceModule: AudioDeviceModule by lazy {
        JavaAudioDeviceModule.builder(ContextRetainer.context)
            .createAudioDeviceModule()
    }

    /**
     * Get the initialization options
     */
    val initializationOptions: PeerConnectionFactory.InitializationOptions by lazy {
        // Assign logger before this is first read, because the lazy value keeps the options built
        // at that moment.
        with(PeerConnectionFactory.InitializationOptions.builder(ContextRetainer.context))  {
            setFieldTrials("WebRTC-IntelVP8/Enabled/")
            logger?.let {
                setInjectableLogger(createWebRtcLogger(), logger?.let {
                    it.priority.toLoggingSeverity()
                })
            }
            // Elvis binds tighter than <=, so the tracer turns on only when a logger exists with
            // priority 1 or lower.
            setEnableInternalTracer(logger?.priority ?: Int.MAX_VALUE <= 1)
            createInitializationOptions()
        }
    }

    /**
     * Create a WebRtc peer connection factory instance with default encoder and decoder
     */
    val peerConnectionFactory: PeerConnectionFactory by lazy {
        // This must run before PeerConnectionFactory.builder(), and it is also what first
        // evaluates initializationOptions.
        PeerConnectionFactory.initialize(initializationOptions)
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory().also {
                audioDeviceModule.release()
            }
    }

    private fun createWebRtcLogger() = Loggable { message, severity, tag ->
        onWebRtcLog(message, severity, tag)
    }

    private fun onWebRtcLog(message: String, severity: Severity?, tag: String) {
        // A null severity or LS_NONE produces no log entry.
        severity ?: return
        when (severity) {
            Severity.LS_ERROR -> logger?.error(64, tag = tag, message = message)
            Severity.LS_WARNING -> logger?.warn(64, tag = tag, message = message)
            Severity.LS_INFO -> logger?.info(64, tag = tag, message = message)
            Severity.LS_VERBOSE -> logger?.verbose(64, tag = tag, message = message)
            Severity.LS_NONE -> Unit
        }
    }
}
