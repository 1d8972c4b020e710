/*
 * Sends one file through a call's shared folder from start to finish. Alice's side gets a pending
 * upload placed straight into its folder's file list, and the test waits for that upload to
 * succeed. Bob's folder must then list the same file with alice as sender and the uploaded URI,
 * and his download must return the original bytes. setUp registers the png MIME type and both
 * content providers before each test, because the upload and the download both pass through them.
 */
package com.calmevo.video

import android.content.pm.PackageManager
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import com.calmevo.video.sharedfolder.SharedFile
import com.calmevo.video.sharedfolder.internal.CallSharedFolder
import com.calmevo.video.sharedfolder.internal.FileUpload
import com.privator.communication_center.file_share.FileTransferProvider
import com.privator.communication_center.file_share.TransferTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

/** J19: the shared folder of a call between alice and bob. */
class SharedFolderTest : InCallTest() {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Maps the png extension to image/png under Robolectric, so the picture's name resolves to
        // a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Downloads are written through the MediaStore authority, which TransferTest.Downloads
        // serves in this test.
        Robolectric.setupContentProvider(TransferTest.Downloads::class.java, MediaStore.AUTHORITY)
        // Creates the file transfer provider from the info the package manager resolves for
        // AUTHORITY, so content URIs under that authority can be opened during the test.
        Robolectric.buildContentProvider(FileTransferProvider::class.java).create(RuntimeEnvironment.getApplication().packageManager.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA))
    }

    @Test
    fun aFileAliceSharesIsUploadedThenAppearsForBobWhoDownloadsIt() {
        val (alice, bob) = inACall()
        // A fixed seed gives the same 3000 bytes on every run, and the final assertArrayEquals
        // compares the download against them.
        val bytes = Random(19).nextBytes(3000)
        val picture = File(context.filesDir, "picture.png").apply { writeBytes(bytes) }
        // Alice's own pending file in the folder is what the folder uploads.
        val shared = FileUpload(uri = picture.toUri(), size = bytes.size.toLong(), sender = alice.participants.value.me!!, name = "picture.png")
        (alice.sharedFolder as CallSharedFolder).files.value += shared
        // The safe cast gives null until the state is Success, so the wait lasts until the upload
        // has finished; the URI it carries is the one bob must receive.
        val uploaded = waitFor { shared.state.value as? SharedFile.State.Success }

        val received = waitFor { bob.sharedFolder.files.value.firstOrNull() }
        // Name, sender and URI are compared as one list, so a failure shows all three values at
        // once.
        assertEquals(listOf("picture.png", "alice", uploaded.uri.toString()), listOf(received.name, received.sender.userId, received.uri.toString()))
        val downloaded = waitFor { received.state.value as? SharedFile.State.Success }
        // The downloaded URI is read back through the content resolver, which the providers set up
        // in setUp serve.
        assertArrayEquals(bytes, context.contentResolver.openInputStream(downloaded.uri)!!.use { it.readBytes() })
    }

    private companion object {
        const val AUTHORITY = "com.calmevo.demo_video_sdk.com.privator.communication_center.file_share.provider"
    }
}
