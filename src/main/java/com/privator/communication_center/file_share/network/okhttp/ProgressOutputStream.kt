/*
 * OutputStream wrapper that forwards every write to the wrapped stream and then reports the
 * running byte count against totalLength. The listener is cast to UploadProgressListener each time
 * it is called. ProgressRequestBody creates it, and each write from the buffered sink above it is
 * one report.
 */
package com.privator.communication_center.file_share.network.okhttp

import com.privator.communication_center.file_share.upload.UploadProgressListener
import java.io.OutputStream

class ProgressOutputStream(
        private val stream: OutputStream,
        private val progressCallback: OkHttpInterceptor?,
        private val totalLength: Long) : OutputStream() {
    
    private var bytesWritten = 0L

    override fun close() {
        stream.close()
    }

    override fun flush() {
        stream.flush()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        stream.write(b, off, len)
        // A negative length, which OkHttp uses for an unknown size, reports -1 of -1 on every
        // write and keeps no count.
        if (totalLength < 0L) {
            (progressCallback as UploadProgressListener?)?.reportProgress(-1L, -1L)
            return
        }
        // Counts len, capped at the array size. For a total of 20000 sent as 8192, 8192 and 3616
        // bytes, the reports are 8192, 16384 and 20000 of 20000.
        val toAdd = if (len < b.size) len else b.size
        bytesWritten += toAdd
        (progressCallback as UploadProgressListener?)?.reportProgress(bytesWritten, totalLength)
    }

    override fun write(b: Int) {
        stream.write(b)
        if (totalLength < 0L) {
            (progressCallback as UploadProgressListener?)?.reportProgress(-1L, -1L)
            return
        }
        bytesWritten += 1L
        (progressCallback as UploadProgressListener?)?.reportProgress(bytesWritten, totalLength)
    }
}
