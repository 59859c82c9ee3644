/*
 * Streams an upload from a Source obtained on each write, enforcing a byte cap both up front from
 * the declared length and while copying.
 */
package dev.pixelapi.lensora.network

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.Source

class StreamingRequestBody(
    private val mediaType: MediaType?,
    private val knownLength: Long,
    private val maxBytes: Long,
    private val sourceProvider: () -> Source,
) : RequestBody() {
    init {
        require(maxBytes >= 0L) { "maxBytes must be non-negative" }
        // A negative knownLength means the size is unknown, so only a known size can fail here.
        if (knownLength >= 0L && knownLength > maxBytes) {
            throw PixelApi.MediaTooLargeException(maxBytes)
        }
    }

    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = if (knownLength < 0L) -1L else knownLength

    override fun writeTo(sink: BufferedSink) {
        var written = 0L
        val buffer = Buffer()
        // The provider is called on every writeTo and its source is closed afterwards.
        sourceProvider().use { source ->
            while (true) {
                // Read at most one byte past the limit so an oversized source is detected.
                val chunkLimit = if (maxBytes == Long.MAX_VALUE) 256 * 1024L else minOf(256 * 1024L, maxBytes - written + 1L)
                val read = source.read(buffer, chunkLimit)
                if (read == -1L) break
                written += read
                // Bytes past the cap never reach the sink, though earlier chunks are already
                // written.
                if (written > maxBytes) throw PixelApi.MediaTooLargeException(maxBytes)
                sink.write(buffer, read)
            }
        }
    }
}
