package com.privator.communication_center.file_share

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_sdk.StandInClients
import com.privator.communication_center.file_share.FileTransfer.State
import com.privator.communication_center.file_share.utils.dir_observer.DownloadDirObserver
import com.privator.communication_center.file_share.utils.extensions.StreamingDownloadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/** File share (upload, then download back) against the stand-in's policy, upload and file endpoints. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Unconfined starts each collector right away on whichever thread emits. tearDown cancels the
     * scope to stop the collectors after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun setUp() {
        // Robolectric's MimeTypeMap starts without mappings, so png is registered here to map to
        // image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Registers Downloads under MediaStore's authority, so MediaStore.Downloads URIs reach it.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        // As the app's start creates the provider the manifest declares: it sets the transfer folders.
        Robolectric.buildContentProvider(FileTransferProvider::class.java)
            .create(context.packageManager.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA))
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun uploadsAFileAndDownloadsTheSameBytes() {
        // The seeded Random yields the same 20 000 bytes on every run.
        val bytes = Random(19).nextBytes(20_000)
        val transfer = Transfer.FileUpload(Transfer.Credentials(callToken()), configuration())
        // Collection starts before add, so the first states are not missed.
        val uploads = collect(transfer.uploader.uploads)
        transfer.uploader.add(context, FileInfo.create(uri = png(bytes), sender = "alice"))

        // Waits until the latest collected state is Success. The next check requires an earlier
        // progress state above zero.
        val uploaded = waitFor { uploads.lastOrNull()?.state as? State.Success }
        assertTrue(uploads.any { it.state is State.OnProgress && (it.state as State.OnProgress).progress > 0 })
        assertTrue(uploaded.id.isNotBlank())
        val key = uploaded.uri.path!!.removePrefix("/files/")
        assertTrue(key.startsWith("file_upload/") && key.endsWith(".png"))
        assertArrayEquals(bytes, server.files.files[key])

        val downloads = collect(transfer.downloader.downloads)
        // The download asks for the same id and URI that the upload returned.
        transfer.downloader.add(context, FileInfo.create(id = uploaded.id, uri = uploaded.uri, sender = "alice"))
        val downloaded = waitFor { downloads.lastOrNull()?.state as? State.Success }
        assertEquals(uploaded.id, downloaded.id)
        assertArrayEquals(bytes, context.contentResolver.openInputStream(downloaded.uri)!!.use { it.readBytes() })
    }

    @Test
    fun refusedTokenEndsTheUploadInError() {
        // A token that belongs to no call is expected to be refused when the upload policy is
        // requested.
        val transfer = Transfer.Generic(Transfer.Credentials("not-a-call-token"), configuration())
        val uploads = collect(transfer.uploader.uploads)
        transfer.uploader.add(context, FileInfo.create(uri = png(Random.nextBytes(100)), sender = "alice"))
        val error = waitFor { uploads.lastOrNull()?.state as? State.Error }
        assertEquals("Http request not successful", error.throwable.message)
        // The policy was refused, so the upload never became pending.
        assertEquals(1, uploads.size)
    }

    @Test
    fun uploadLargerThanThePolicyAllowsFails() {
        val transfer = Transfer.Snapshot(Transfer.Credentials(callToken()), configuration())
        val uploads = collect(transfer.uploader.uploads)
        // MAX_FILE_BYTES + 1 is 65 537 bytes, one byte over the server's limit.
        transfer.uploader.add(context, FileInfo.create(uri = png(Random.nextBytes(MAX_FILE_BYTES + 1)), sender = "alice"))
        val error = waitFor { uploads.lastOrNull()?.state as? State.Error }
        assertEquals("Http request not successful", error.throwable.message)
        // Here the policy was granted, so the first state is Pending before the upload itself is
        // refused.
        assertEquals(State.Pending, uploads.first().state)
        // No stored file exceeds the limit, so the oversized bytes were not kept.
        assertTrue(server.files.files.values.none { it.size > MAX_FILE_BYTES })
    }

    @Test
    fun downloadWhoseOutputFailsToCloseEndsInThatError() {
        server.files.files["file_upload/closing.png"] = Random(23).nextBytes(100)
        // Fails on its first close, as a stream does whose last flush fails.
        val output = object : ByteArrayOutputStream() {
            var failed = false
            override fun close() { if (!failed) { failed = true; throw IOException("disk full") } }
        }
        // Uses the same http stack the SDK gets, and the call is executed synchronously on the
        // test thread.
        val call = StandInClients.httpStack(server).newCall(Request.Builder().url("${server.baseUrl}/files/file_upload/closing.png").build())
        // OkHttp runs the callback on its own thread, where anything onResponse throws ends the process.
        var returned = false
        // The test expects onResponse to return normally and to resume the continuation with the
        // close failure. runBlocking then rethrows that failure and runCatching captures it.
        val failure = runCatching {
            runBlocking {
                suspendCancellableCoroutine {
                    // The copy buffer is Kotlin's DEFAULT_BUFFER_SIZE, 8 192 bytes.
                    StreamingDownloadCallback(it, output, DEFAULT_BUFFER_SIZE.toLong(), null).onResponse(call, call.execute())
                    returned = true
                }
            }
        }.exceptionOrNull()
        assertTrue(returned)
        assertEquals("disk full", failure?.message)
    }

    @Test
    fun removedDownloadIsReportedUntilDestroyed() {
        val removed = LinkedBlockingQueue<Uri>()
        // Watches the download folder path set by FileTransferProvider and queues each removed
        // entry's URI.
        val observer = DownloadDirObserver(context, FileTransferProvider.downloadDirPath) { removed.put(it) }
        // Two entries are made: one is deleted while the observer is live and the other only after
        // destroy.
        val kept = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues())!!
        val entry = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues())!!
        context.contentResolver.delete(entry, null, null)
        // Waits up to 10 s for the removal to be reported.
        assertEquals(entry, removed.poll(10, TimeUnit.SECONDS))
        observer.destroy()
        context.contentResolver.delete(kept, null, null)
        // generateSequence takes reports until a 1 s poll returns null, and the kept entry must
        // not be among them.
        assertTrue(kept !in generateSequence { removed.poll(1, TimeUnit.SECONDS) }.toList())
    }

    /**
     * The nanoTime in the name gives each test file its own path in filesDir.
     */
    private fun png(bytes: ByteArray) = File(context.filesDir, "picture-${System.nanoTime()}.png").apply { writeBytes(bytes) }.toUri()

    /** A call's token, as the SDK passes the call's host token. */
    private fun callToken(): String {
        // Adds a room in which alice has answered, and returns the JWT the room holds for her.
        val room = server.calls.Room("room-${System.nanoTime()}", "alice", emptyMap())
        room.add("alice", "answered")
        server.calls.rooms[room.alias] = room
        return room.jwts.getValue("alice")
    }

    private fun configuration() = Transfer.Configuration(
        appId = "demo-app",
        environment = Environment.Production,
        region = Region.Europe,
        httpStack = StandInClients.httpStack(server),
    )

    /**
     * CopyOnWriteArrayList lets waitFor read the list on the test thread while the collector
     * appends to it.
     */
    private fun <T> collect(flow: Flow<T>): List<T> = CopyOnWriteArrayList<T>().also { list -> scope.launch { flow.collect { list += it } } }

    /** Polls [value] until it gives something, for at most 20 s. */
    private fun <T> waitFor(value: () -> T?): T {
        // 400 tries 50 ms apart make up the 20 s limit.
        repeat(400) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** MediaStore's downloads collection, as far as the transfers use it: entries kept as files, changes notified. */
    class Downloads : ContentProvider() {
        private val ids = AtomicLong()
        /**
         * Entries are files named by their id in a media folder under the cache dir, created on
         * first use.
         */
        private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

        override fun onCreate() = true
        /**
         * Each insert takes the next id from ids (1, then 2, and so on), creates an empty file
         * with that name and notifies observers of the new URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ids.incrementAndGet()).also {
            File(dir, it.lastPathSegment!!).createNewFile()
            context!!.contentResolver.notifyChange(it, null)
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Returns 1 and notifies only when there was a file to delete. Otherwise it returns 0 with
         * no notification.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
            if (File(dir, uri.lastPathSegment!!).delete()) 1.also { context!!.contentResolver.notifyChange(uri, null) } else 0
        /**
         * Answers any query with one _ID row if the entry's file exists and with no rows
         * otherwise. Projection, selection and sort order are ignored.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply { if (File(dir, uri.lastPathSegment!!).exists()) addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    companion object {
        private const val MAX_FILE_BYTES = 64 * 1024
        /**
         * The authority that setUp resolves to create FileTransferProvider from its manifest
         * entry.
         */
        private const val AUTHORITY = "com.calmevo.demo_video_sdk.com.privator.communication_center.file_share.provider"

        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort })).also {
            it.files.maxFileBytes = MAX_FILE_BYTES.toLong()
        }

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}
