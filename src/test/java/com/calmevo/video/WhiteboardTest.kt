/*
 * Tests a call's whiteboard against a scripted page. The page never runs. Instead, the test calls
 * the JavaScript interface that the view registers, and reads the last URL loaded into the view to
 * see what the native side sent back. loaded takes a board through its start, from load() through
 * the cache reply to the Loaded state, and page fetches the bridge object. The first test carries
 * a drawing from alice's board to bob's, then reloads bob's board and checks both the cache it
 * receives and a live raster request. The second test covers a text completion, a media upload and
 * unloading the board.
 */
package com.calmevo.video

import android.app.Activity
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import com.calmevo.video.conference.Call
import com.calmevo.video.whiteboard.PrivatorJavascriptIP
import com.calmevo.video.whiteboard.Whiteboard
import com.calmevo.video.whiteboard.WhiteboardView
import com.privator.communication_center.file_share.FileTransferProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J18: the whiteboard of a call between alice and bob; the page's side is played by calling its JS bridge. */
class WhiteboardTest : InCallTest() {

    /**
     * Built on first use, and every board view in a test is added to this one activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Creates the file transfer provider for AUTHORITY, which addMediaFile's upload goes
        // through.
        Robolectric.buildContentProvider(FileTransferProvider::class.java).create(RuntimeEnvironment.getApplication().packageManager.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA))
    }

    @Test
    fun drawingReachesTheOtherBoardAndAReloadedBoardGetsItFromTheCache() {
        val (alice, bob) = inACall()
        val aliceBoard = loaded(alice)
        val bobBoard = loaded(bob)
        // The page reports a path drawn on alice's board, and the native side must forward it to
        // bob's view as a forwardSocketMessage call carrying the event name and the data object.
        page(aliceBoard).whiteboard("""{"eventName":"wb:path","data":{"points":[[1,2],[3,4]]}}""")
        assertEquals("""javascript:forwardSocketMessage("wb:path", {"points":[[1,2],[3,4]]} )""",
            waitFor { shadowOf(bobBoard).lastLoadedUrl.takeIf { it.contains("wb:path") } })
        // Unloading bob's board and waiting for Unloaded lets the reload below start from scratch,
        // and the cache it receives must now hold the path sent above.
        bob.whiteboard.unload()
        waitFor { bob.whiteboard.state.value.takeIf { it == Whiteboard.State.Unloaded } }
        val reloaded = loaded(bob, cached = """{"events":[{"eventName":"wb:path","data":{"points":[[1,2],[3,4]]}}]}""")
        // A raster event from alice with isLiveEditing true must reach bob twice: as a Show
        // request naming alice among his events, and as a message forwarded to the reloaded view.
        page(aliceBoard).whiteboard("""{"eventName":"wb:raster","data":{"isLiveEditing":true,"userAlias":"alice"}}""")
        assertEquals(Whiteboard.Event.Request.Show("alice"), waitFor { bob.whiteboard.events.replayCache.firstOrNull() })
        assertEquals("""javascript:forwardSocketMessage("wb:raster", {"isLiveEditing":true,"userAlias":"alice"} )""", shadowOf(reloaded).lastLoadedUrl)
    }

    @Test
    fun aTextAndAMediaFileGoToThePageThenTheBoardUnloads() {
        val (alice, _) = inACall()
        val board = loaded(alice)
        // The page asks for new text, so the native side emits a Text.Add event whose completion
        // carries the text back to the page.
        page(board).whiteboard("""{"eventName":"wb:app:text:new"}""")
        (waitFor { alice.whiteboard.events.replayCache.firstOrNull() } as Whiteboard.Event.Text.Add).completion("hello")
        // Fields the completion did not set are forwarded as null.
        assertEquals("""javascript:forwardSocketMessage("wb:app:text:new", {"pathId":null,"layerName":null,"oldText":null,"text":"hello"} )""",
            waitFor { shadowOf(board).lastLoadedUrl.takeIf { it.contains("hello") } })
        val picture = File(activity.filesDir, "p.png").apply { writeBytes(ByteArray(500) { it.toByte() }) }
        // addMediaFile returns a Result, and the uploaded file's URL then reaches the page through
        // forwardUploadUrl.
        assertTrue(alice.whiteboard.addMediaFile(picture.toUri()).isSuccess)
        val forwarded = waitFor { shadowOf(board).lastLoadedUrl.takeIf { it.startsWith("javascript:forwardUploadUrl(") } }
        assertTrue(forwarded, forwarded.contains("/files/whiteboard/"))
        alice.whiteboard.unload()
        waitFor { shadowOf(board).getJavascriptInterface("Privator").takeIf { it == null } ?: Unit }
        assertEquals(Whiteboard.State.Unloaded, alice.whiteboard.state.value)
    }

    /** Shows [call]'s whiteboard in a new view and plays the page's start: ready, then the cache [cached] it gets is drawn. */
    private fun loaded(call: Call, cached: String = """{"events":[]}"""): WhiteboardView {
        // The fixed 100 by 100 layout size puts the view into the activity's content.
        val view = WhiteboardView(activity).also { activity.addContentView(it, ViewGroup.LayoutParams(100, 100)) }
        // The view is set before load() so there is a view to open the page in; the URL loaded
        // into it must end with /mobile-whiteboard.
        call.whiteboard.view.value = view
        call.whiteboard.load()
        assertTrue(waitFor { shadowOf(view).lastLoadedUrl }.endsWith("/mobile-whiteboard"))
        // The page's ready event makes the native side answer with a wb:get:cache:done message
        // whose data is the cached string verbatim; by default this is an empty event list.
        page(view).whiteboard("""{"eventName":"wb:app:ready"}""")
        assertEquals("""javascript:forwardSocketMessage("wb:get:cache:done", $cached )""",
            waitFor { shadowOf(view).lastLoadedUrl.takeIf { it.contains("wb:get:cache:done") } })
        // The page's own cache:done then reports that drawing the cache is finished, after which
        // the state must become Loaded.
        page(view).whiteboard("""{"eventName":"wb:get:cache:done"}""")
        waitFor { call.whiteboard.state.value.takeIf { it == Whiteboard.State.Loaded } }
        return view
    }

    /**
     * waitFor covers the time before the view has registered its interface; the result is then
     * cast to the bridge type the tests call.
     */
    private fun page(view: WhiteboardView) = waitFor { shadowOf(view).getJavascriptInterface("Privator") } as PrivatorJavascriptIP

    private companion object {
        const val AUTHORITY = "com.calmevo.demo_video_sdk.com.privator.communication_center.file_share.provider"
    }
}
