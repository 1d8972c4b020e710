/*
 * Renders the empty file-share content inside the theme and checks that its semantics tree holds
 * exactly one text, the title.
 */
package com.calmevo.video_sdk

import com.calmevo.video_sdk.call.fileshare.view.FileShareEmptyContent
import com.calmevo.video_sdk.theme.CalmevoTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileShareEmptyContentTest {

    @Test
    fun emptyFileListShowsItsTitle() {
        val screen = ComposeScreen { CalmevoTheme { FileShareEmptyContent() } }
        assertEquals(listOf("No files shared yet"), screen.texts())
    }
}
