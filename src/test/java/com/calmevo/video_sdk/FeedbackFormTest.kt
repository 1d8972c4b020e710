/*
 * Checks the form's five rating controls by their descriptions, then picks the fourth, types a
 * comment and submits, expecting exactly one onSubmit call with rating 4f and that comment.
 */
package com.calmevo.video_sdk

import com.calmevo.video_sdk.call.feedback.view.FeedbackForm
import com.calmevo.video_sdk.theme.CalmevoTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackFormTest {

    @Test
    fun voteSendsThePickedRatingAndComment() {
        val sent = mutableListOf<Pair<Float, String>>()
        val screen = ComposeScreen { CalmevoTheme { FeedbackForm(onSubmit = { rating, comment -> sent += rating to comment }, onDismiss = {}) } }
        assertEquals(listOf("1 of 5", "2 of 5", "3 of 5", "4 of 5", "5 of 5"), screen.descriptions())

        // click also matches content descriptions, so this hits the control described as "4 of 5".
        screen.click("4 of 5")
        screen.type("Clear sound")
        screen.click("Vote")
        assertEquals(listOf(4f to "Clear sound"), sent)
    }
}
