package dev.pixelapi.lensora.local

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Local trim without re-encoding: copies the samples between startMs and endMs into a cached MP4. */
object VfxTrim {
    suspend fun clip(ctx: Context, uri: Uri, startMs: Long, endMs: Long): Uri = withContext(Dispatchers.IO) {
        val out = File(ctx.cacheDir, "vfx-trim.mp4")
        val extractor = MediaExtractor()
        extractor.setDataSource(ctx, uri, null)
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val tracks = (0 until extractor.trackCount).associateWith { i ->
                val format = extractor.getTrackFormat(i)
                if (format.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                extractor.selectTrack(i)
                muxer.addTrack(format)
            }
            muxer.start()
            // Starts at the key frame before startMs, so the clip begins with a decodable frame.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buf = ByteBuffer.allocate(8 shl 20)
            val info = MediaCodec.BufferInfo()
            val firstUs = extractor.sampleTime
            while (true) {
                val size = extractor.readSampleData(buf, 0)
                if (size < 0 || extractor.sampleTime > endMs * 1000) break
                val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, extractor.sampleTime - firstUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buf, info)
                extractor.advance()
            }
            muxer.stop()
        } finally {
            muxer.release()
            extractor.release()
        }
        Uri.fromFile(out)
    }
}
