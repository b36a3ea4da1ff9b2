/*
 * Declares the network layer the plugin calls through. send takes a Request with method, URL,
 * headers and an optional JSON body, and returns a Response with status code, body text and an
 * optional location. download writes a remote file to disk. The companion's save is a copy loop
 * that a download can hand its open stream to.
 */
package com.dorlarex.reader.plugin.libby

import java.io.File
import java.io.IOException
import java.io.InputStream

interface Http {
    class Request(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val json: String? = null,
    )

    @Throws(IOException::class)
    fun send(r: Request): Response

    class Response(
        val code: Int,
        val body: String,
        val location: String? = null,
    )

    @Throws(LibbyApi.LibbyError::class, IOException::class)
    fun download(url: String, dest: File, progress: (Long, Long) -> Unit)

    companion object {
        /** Streams a response body to [dest]; [progress] reports bytes read and the expected total. */
        @Throws(LibbyApi.LibbyError::class, IOException::class)
        fun save(input: InputStream, dest: File, total: Long, progress: (Long, Long) -> Unit): Long {
            // use closes the file even when a read or the progress callback throws, and the block
            // yields the byte count.
            val written = dest.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val read = input.read(buffer)
                    // A read of -1 marks the end of the stream and ends the loop.
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    done += read
                    progress(done, total)
                }
                done
            }
            // A stream shorter than its known total is a dropped connection, not the book.
            if (total > 0 && written != total) {
                throw LibbyApi.LibbyError(0, "", "The download stopped part way. Try again.")
            }
            return written
        }
    }
}
