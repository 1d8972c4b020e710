/*
 * Tracks whether the device has a phone call that is ringing or active, and publishes each change
 * as a Boolean on a replayed shared flow. enable() registers one listener and then seeds the state
 * from the current audio mode. On Android 12 (API 31) and later that listener is an audio-mode
 * listener; on older versions it is a telephony call-state listener. Both listener paths and the
 * seed call feed updateSystemCallState, which emits only when the value differs from the last one.
 * disable() unregisters the same listener and forgets the last value, so a later enable() emits
 * again even if the state is unchanged.
 */
package com.privator.android_audiosession.utils

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Helper class to detect system calls state changes on devices
 */
internal object SystemCallDetector {

    private var isEnabled = false
    /**
     * Null means no state has been recorded since the last enable, so the first update after
     * enabling is always emitted.
     */
    private var isInCall: Boolean? = null

    private val audioManager: AudioManager by lazy { ContextRetainer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    @Suppress("DEPRECATION")
    private val legacyPhoneStateListener: PhoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                // RINGING or OFFHOOK counts as a call; IDLE maps to false.
                val inCall = state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK
                updateSystemCallState(inCall)
            }
        }
    }

    /**
     * Only MODE_IN_CALL and MODE_RINGTONE count as a system call; any other mode reports false.
     */
    @get:RequiresApi(Build.VERSION_CODES.S)
    private val modeChangeListener: AudioManager.OnModeChangedListener by lazy { AudioManager.OnModeChangedListener { mode -> updateSystemCallState(mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE) } }

    private val telephonyManager: TelephonyManager by lazy { ContextRetainer.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }

    /**
     * With replay = 1, a late collector receives the latest state at once; before the first update
     * there is nothing to replay.
     */
    private val _hasOngoingSystemCall: MutableSharedFlow<Boolean> = MutableSharedFlow(replay = 1)
    val hasOngoingSystemCall: SharedFlow<Boolean> = _hasOngoingSystemCall

    const val TAG = "SystemCallDetector"

    fun disable() {
        if (!isEnabled) return
        isEnabled = false
        isInCall = null
        // The SDK check must match the one in enable() so that the listener removed is the one
        // that was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.removeOnModeChangedListener(modeChangeListener)
        else @Suppress("DEPRECATION") telephonyManager.listen(legacyPhoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    @Suppress("DEPRECATION")
    fun enable() {
        if (isEnabled) return
        isEnabled = true
        // Mode-change callbacks are delivered on the main executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.addOnModeChangedListener(ContextRetainer.context.mainExecutor, modeChangeListener)
        else telephonyManager.listen(legacyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // Seeds the state from the current audio mode so collectors get a value without waiting
        // for the next change.
        updateSystemCallState(audioManager.mode == AudioManager.MODE_IN_CALL || audioManager.mode == AudioManager.MODE_RINGTONE)
    }

    fun updateSystemCallState(inCall: Boolean) {
        // Each call launches on the main dispatcher, so the compare-and-set of isInCall runs on
        // one thread; for example, inputs true, true, false emit only true and then false.
        MainScope().launch {
            if (isInCall == inCall) return@launch
            isInCall = inCall
            _hasOngoingSystemCall.emit(inCall)
            AudioCallSession.instance.logger?.debug(TAG, "onCallStateChanged: has ongoing system call: $inCall")
        }
    }
}
