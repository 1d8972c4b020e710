/*
 * Plays call tones on Robolectric's shadow media player and checks three things: starting a second
 * tone stops the first, CallSound.stop ends all playback, and stop has already run its onStopped
 * callback when it returns.
 */
package com.privator.android_audiosession.sounds

import com.calmevo.video_utils.ContextRetainer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CallSoundTest {

    @Test
    fun aCallToneStartsAndStopsAndANewToneReplacesIt() {
        // Hands the Robolectric application to ContextRetainer before any tone is started.
        ContextRetainer().create(RuntimeEnvironment.getApplication())
        // ShadowMediaPlayer needs media info for each data source it prepares. Here every source
        // reports a 1000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        CallSound.Dialing.start()
        assertTrue(CallSound.isPlaying())

        CallSound.Connecting.start()
        assertFalse(CallSound.Dialing.isPlaying())
        assertTrue(CallSound.Connecting.isPlaying())

        var stopped = false
        CallSound.stop(onStopped = { stopped = true })
        assertFalse(CallSound.isPlaying())
        assertTrue(stopped)
    }

}
