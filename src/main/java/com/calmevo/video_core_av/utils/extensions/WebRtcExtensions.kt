package com.calmevo.video_core_av.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_utils.logging.BaseLogger
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.Logging

/**
 * The camera names of this enumerator; none on a device without a camera.
 */
fun CameraEnumerator.deviceNames(context: Context): List<String> =
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) deviceNames.toList() else emptyList()

/**
 * The format's size, with its highest frame rate (WebRTC counts frames per 1000 seconds).
 */
fun CameraEnumerationAndroid.CaptureFormat.toFrameQuality(): FrameQuality =
    FrameQuality(width, height, framerate.max / 1000)

/**
 * Maps a [BaseLogger.Priority] to the WebRTC log severity of the same level.
 */
fun Int.toLoggingSeverity(): Logging.Severity = when (this) {
    BaseLogger.Priority.VERBOSE, BaseLogger.Priority.DEBUG -> Logging.Severity.LS_VERBOSE
    BaseLogger.Priority.INFO -> Logging.Severity.LS_INFO
    BaseLogger.Priority.WARN -> Logging.Severity.LS_WARNING
    BaseLogger.Priority.ERROR -> Logging.Severity.LS_ERROR
    else -> Logging.Severity.LS_NONE
}
