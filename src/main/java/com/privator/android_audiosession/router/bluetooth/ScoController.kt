/*
 * Starts and stops Bluetooth SCO through AudioManager and confirms each request after a fixed
 * delay, reporting the outcome to a single Listener. Confirmation comes either from the SCO
 * broadcast receiver calling onScoAudioConnected/onScoAudioDisconnected or from the delayed checks
 * posted on two main-looper handlers, and the isBluetoothScoOn flag makes both paths report each
 * transition once. startSco and stopSco each cancel both timers first, so the latest request wins.
 */
package com.privator.android_audiosession.router.bluetooth

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.privator.android_audiosession.extensions.unlockSco
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.calmevo.video_utils.WeakHandler

class ScoController(private val applicationContext: Context, private val listener: Listener) : OnSCOAudioStateUpdateListener {

    companion object {
        /**
         * Delay in milliseconds before each verification check and between retries; a failed start
         * is reported every 2 seconds until SCO comes up or stopSco or dispose cancels it.
         */
        const val timerDelayMillis = 2000L
    }

    interface Listener {
        fun onScoAudioConnected()
        fun onScoAudioConnectionError()
        fun onScoAudioDisconnected()
    }

    /**
     * Changes only on an actual transition, which keeps listener callbacks from repeating when
     * both the receiver and a timer report the same event.
     */
    var isBluetoothScoOn: Boolean = false
        private set

    private val scoAudioStateBroadcastReceiver = SCOAudioStateBroadcastReceiver(this)

    private val startScoTimer = WeakHandler(Looper.getMainLooper())
    private val stopScoTimer = WeakHandler(Looper.getMainLooper())

    private val audioManager: AudioManager by lazy {
        applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun dispose() {
        scoAudioStateBroadcastReceiver.disable(applicationContext)
        audioManager.stopBluetoothSco()
        // dispose calls AudioManager directly and cancels the timers, so no listener callback
        // follows it.
        startScoTimer.removeCallbacksAndMessages(null)
        stopScoTimer.removeCallbacksAndMessages(null)
    }

    init {
        scoAudioStateBroadcastReceiver.enable(applicationContext)
    }

    override fun onScoAudioConnected() {
        if (isBluetoothScoOn) return
        isBluetoothScoOn = true
        // A confirmed connection cancels the pending start check and its retries.
        startScoTimer.removeCallbacksAndMessages(null)
        listener.onScoAudioConnected()
    }

    override fun onScoAudioDisconnected() {
        if (!isBluetoothScoOn) return
        isBluetoothScoOn = false
        stopScoTimer.removeCallbacksAndMessages(null)
        listener.onScoAudioDisconnected()
    }

    fun startSco() {
        startScoTimer.removeCallbacksAndMessages(null)
        stopScoTimer.removeCallbacksAndMessages(null)
        audioManager.startBluetoothSco()

        startScoTimer.postDelayed(object : Runnable {
            override fun run() {
                val isBluetoothScoOn = audioManager.isBluetoothScoOn

                // Both the tracked flag and AudioManager must report SCO off to count as a
                // failure; either one being on is taken as connected.
                if (!this@ScoController.isBluetoothScoOn && !isBluetoothScoOn) {
                    /**
                     * if the connection has not been established, the sco is considered busy, so it
                     * releases the sco and tries to connect again.
                     */
                    audioManager.unlockSco()
                    audioManager.startBluetoothSco()
                    startScoTimer.postDelayed(this, timerDelayMillis)
                    // Reported on every failed check, after the retry is set up, so a listener
                    // that calls stopSco here stops SCO and cancels the retry. Otherwise the
                    // runnable reposts itself every timerDelayMillis while SCO stays off.
                    listener.onScoAudioConnectionError()
                    return
                }
                stopScoTimer.removeCallbacksAndMessages(null)
                startScoTimer.removeCallbacksAndMessages(null)
                // Goes through the guarded callback, so if the receiver already reported the
                // connection the listener is not told twice.
                onScoAudioConnected()
            }
        }, timerDelayMillis)
    }

    fun stopSco() {
        stopScoTimer.removeCallbacksAndMessages(null)
        startScoTimer.removeCallbacksAndMessages(null)
        audioManager.stopBluetoothSco()

        stopScoTimer.postDelayed(object : Runnable {
            override fun run() {
                val isBluetoothScoOn = audioManager.isBluetoothScoOn
                // Keeps stopping every 2 seconds while both sources still report SCO on; once
                // either reports off, the disconnect is delivered, and only if the flag had been
                // set.
                if (this@ScoController.isBluetoothScoOn && isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    stopScoTimer.postDelayed(this, timerDelayMillis)
                    return
                }
                stopScoTimer.removeCallbacksAndMessages(null)
                startScoTimer.removeCallbacksAndMessages(null)
                onScoAudioDisconnected()
            }
        }, timerDelayMillis)
    }
}
