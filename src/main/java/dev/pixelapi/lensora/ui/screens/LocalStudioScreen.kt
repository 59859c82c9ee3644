package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.ui.theme.ink
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LocalStudioScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var processed by remember { mutableStateOf<Bitmap?>(null) }
    val brightness = remember { mutableStateOf(0f) }
    val contrast = remember { mutableStateOf(0f) }
    val saturation = remember { mutableStateOf(0f) }
    val warmth = remember { mutableStateOf(0f) }
    val mergeStatus = remember { mutableStateOf("") }
    var videos by remember { mutableStateOf<List<Uri>>(emptyList()) }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { source = withContext(Dispatchers.IO) { decodeScaled(context, uri) } }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { videos = it }
    // The preview is processed again, off the main thread, whenever the photo or a slider changes.
    LaunchedEffect(source, brightness.value, contrast.value, saturation.value, warmth.value) {
        val src = source ?: return@LaunchedEffect
        processed = withContext(Dispatchers.Default) {
            applyAdjustments(src, brightness.value, contrast.value, saturation.value, warmth.value)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Local Studio", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("Processed 100% on your device — nothing is uploaded.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Text("Photo", fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Pick a photo") }
        processed?.let { bmp ->
            Image(bmp.asImageBitmap(), contentDescription = "Processed photo", modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp))
            AdjustSlider("Brightness", brightness)
            AdjustSlider("Contrast", contrast)
            AdjustSlider("Saturation", saturation)
            AdjustSlider("Warmth", warmth)
            Button(onClick = { scope.launch { saveLocalStudioBitmap(context, bmp) } }) { Text("Save to gallery") }
        }

        Text("Video", fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = { videoPicker.launch("video/*") }) { Text("Pick videos") }
        if (videos.isNotEmpty()) Text("${videos.size} video${if (videos.size == 1) "" else "s"} picked, merged in this order")
        Button(onClick = {
            val clips = videos
            val onStatus = MergeStatusCallback(mergeStatus)
            val onDone = SaveMergedVideoCallback(context, mergeStatus)
            thread(name = "local-merge") { mergeVideos(context, clips, onStatus, onDone) }
        }, enabled = videos.size >= 2) { Text("Merge videos") }
        if (mergeStatus.value.isNotEmpty()) Text(mergeStatus.value)
    }
}

@Composable
private fun AdjustSlider(label: String, value: MutableState<Float>) {
    Text("$label ${"%+.2f".format(value.value)}", fontSize = 13.sp)
    Slider(value = value.value, onValueChange = { value.value = it }, valueRange = -1f..1f)
}

/** Decodes the picked photo, halving its size until neither side exceeds 2048 px. */
private fun decodeScaled(ctx: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    return ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

/**
 * Appends the clips, in order, into one MP4 in the cache by copying their video and audio samples
 * (no re-encoding, so the clips must share the first clip's formats). Runs on the calling thread.
 */
private fun mergeVideos(ctx: Context, uris: List<Uri>, onStatus: (String) -> Unit, onDone: (File?, String?) -> Unit) {
    val out = File(ctx.cacheDir, "local-merge-${System.currentTimeMillis()}.mp4")
    var muxer: MediaMuxer? = null
    try {
        val mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
        // "video" / "audio" to the muxer track taken from the first clip.
        val tracks = HashMap<String, Int>()
        val buffer = ByteBuffer.allocate(8 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        var offsetUs = 0L
        uris.forEachIndexed { i, uri ->
            onStatus("Merging clip ${i + 1} of ${uris.size}…")
            val ex = MediaExtractor()
            try {
                ex.setDataSource(ctx, uri, null)
                val map = HashMap<Int, Int>()
                for (t in 0 until ex.trackCount) {
                    val format = ex.getTrackFormat(t)
                    val kind = format.getString(MediaFormat.KEY_MIME).orEmpty().substringBefore('/')
                    if (kind != "video" && kind != "audio") continue
                    if (i == 0 && kind !in tracks) tracks[kind] = mux.addTrack(format)
                    val target = tracks[kind] ?: continue
                    if (target in map.values) continue
                    ex.selectTrack(t)
                    map[t] = target
                }
                if (i == 0) mux.start()
                var lastUs = 0L
                while (true) {
                    val size = ex.readSampleData(buffer, 0)
                    if (size < 0) break
                    val target = map[ex.sampleTrackIndex]
                    if (target != null) {
                        val isKeyFrame = ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        info.set(0, size, offsetUs + ex.sampleTime, if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        mux.writeSampleData(target, buffer, info)
                        lastUs = maxOf(lastUs, ex.sampleTime)
                    }
                    ex.advance()
                }
                // The next clip starts one frame (at 30 fps) after this one's last sample.
                offsetUs += lastUs + 33_333
            } finally {
                ex.release()
            }
        }
        mux.stop()
        onDone(out, null)
    } catch (e: Throwable) {
        onDone(null, e.message ?: e.javaClass.simpleName)
    } finally {
        runCatching { muxer?.release() }
    }
}
