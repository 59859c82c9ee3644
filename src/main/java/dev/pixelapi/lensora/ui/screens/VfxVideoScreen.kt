/*
 * Runs a video edit screen where the user picks a clip, sets a trim window or auto mode, chooses
 * resolution, engine, prompt and music, and submits a render. The stage state switches the body
 * between the input form, a loader and the result player. The screen's state lives in MutableState
 * holders remembered in VfxVideoScreen and handed to separately defined action and content
 * objects, with the one-line get/set helpers at the end for reading and writing them. The
 * effective clip length drives a config request whose answer sets the length limits, the cost per
 * resolution and the engines offered. probeAndThumbs supplies the duration and strip frames, and
 * TrimStrip draws them with the chosen window outlined.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.allTools
import dev.pixelapi.lensora.ui.components.MagicLoader
import dev.pixelapi.lensora.ui.theme.amber
import dev.pixelapi.lensora.ui.theme.good
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** VFX video studio: stages "input" (steps 1-5), "working" and "result". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VfxVideoScreen(onBack: () -> Unit, onPaywallRequested: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // first throws if allTools() has no tool with this id, so that entry must exist before the
    // screen is first composed.
    val vfxTool = remember { allTools().first { it.id == "vfx-edit-shot" } }
    // Only "input" and "working" are matched by name below; any other value shows the result view.
    val stage = remember { mutableStateOf("input") }
    val apiKey = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val resultUrl = remember { mutableStateOf<String?>(null) }
    val musicNote = remember { mutableStateOf("") }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val thumbs = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val durationMs = remember { mutableStateOf(0L) }
    val startMs = remember { mutableStateOf(0L) }
    val endMs = remember { mutableStateOf(0L) }
    val autoMode = remember { mutableStateOf(false) }
    val resolution = remember { mutableStateOf("1080p") }
    val engineKind = remember { mutableStateOf("v2") }
    val prompt = remember { mutableStateOf("") }
    val musicMode = remember { mutableStateOf("none") }
    val musicUri = remember { mutableStateOf<Uri?>(null) }
    val youtubeUrl = remember { mutableStateOf("") }
    val musicStart = remember { mutableStateOf("") }
    val cfg = remember { mutableStateOf<PixelApi.VfxConfig?>(null) }
    // These 15 s and 4 s limits apply until the config request has succeeded at least once.
    val maxSec = cfg.value?.maxSeconds ?: 15
    val minSec = cfg.value?.minSeconds ?: 4
    // Integer division drops the remainder, so a window from 0 to 9_900 ms counts as 9 s.
    val selectedSec = ((endMs.value - startMs.value) / 1000).toInt()
    // Auto mode always asks for the maximum, while a manual window is clamped into range: with
    // limits 4..15, a 2 s selection becomes 4 and a 20 s one becomes 15.
    val effectiveSec = if (autoMode.value) maxSec else selectedSec.coerceIn(minSec, maxSec)
    // The cost is 0 when no config has arrived or it has no entry for the chosen resolution, so
    // the account check then asks about 0.0.
    val cost = cfg.value?.costPerRes?.get(resolution.value) ?: 0
    // Costs and engines depend on the clip length, so the config follows it.
    LaunchedEffect(effectiveSec) {
        // Keyed on effectiveSec, so each length change restarts the request and cancels one still
        // running; a failed request leaves the previous config, or the defaults, in place.
        runCatching { PixelApi.vfxConfig(UserStore.apiKey(ctx), effectiveSec) }.onSuccess { cfg.value = it }
    }
    // Navigation runs from composition's own effect, whatever thread the account check ends on.
    val paywall = remember { mutableStateOf(false) }
    // Re-runs whenever the flag changes and calls onPaywallRequested only when the flag is true.
    LaunchedEffect(paywall.value) { if (paywall.value) onPaywallRequested() }
    // Gives true only when the account is known and canGenerate returns false; a null account
    // makes the left side null, and null == false is false, so an unknown account does not count
    // as short. A true result also raises the paywall flag.
    suspend fun short() = (PixelApi.account(UserStore.apiKey(ctx))?.canGenerate(cost.toDouble()) == false)
        .also { if (it) paywall.value = true }
    // A failed run (e.g. a 402) on an account that can no longer pay leads to the paywall.
    LaunchedEffect(stage.value) { if (stage.value == "input" && error.value.isNotEmpty()) short() }
    // A cancelled pick returns null and changes nothing; otherwise the new URI is stored before
    // its duration and frames are loaded.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            setVideoUri(videoUri, uri)
            // maxSec is captured as it is at pick time and passed along with the holders for the
            // loaded values.
            scope.launch { loadVideoInfo(status, ctx, uri, durationMs, thumbs, maxSec, startMs, endMs) }
        }
    }
    val musicPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) setMusicUri(musicUri, uri)
    }
    // Rebuilt on every recomposition, so the submit action always carries the current effectiveSec
    // and holders; its lambda shows the sign-in message and returns the screen to input.
    val submit = VfxSubmitAction(
        error, videoUri, prompt, musicMode, youtubeUrl, musicUri, stage, scope,
        { setError(error, "Session expired — please sign in again."); setStage(stage, "input") },
        ctx, vfxTool, effectiveSec, apiKey, autoMode, status, startMs, endMs, resolution, engineKind,
        resultUrl, musicStart, musicNote,
    )
    val card = CardDefaults.cardColors(containerColor = Color(0xFF111827))
    Scaffold(
        containerColor = ink,
        topBar = { TopAppBar(
            title = { Text("VFX Studio") },
            navigationIcon = { VfxVideoBackButtonContent(onBack)() },
            actions = { if (stage.value == "result") VfxVideoTopBarActions(resultUrl)(this) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F172A)),
        ) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (stage.value) {
                "input" -> {
                    Card(colors = card) { VfxVideoSourceCard(videoPicker, videoUri, durationMs)(this) }
                    // The trim card appears only once a video has been chosen.
                    if (videoUri.value != null) Card(colors = card) {
                        with(TrimSettingsContent(maxSec, minSec, selectedSec, autoMode, thumbs, durationMs, startMs, endMs)) { Content() }
                    }
                    Card(colors = card) { ResolutionSection(cfg.value, resolution, effectiveSec) }
                    // Only engines marked available are offered, and the card is hidden when there
                    // are none.
                    val engines = cfg.value?.engines.orEmpty().filter { it.available }
                    if (engines.isNotEmpty()) Card(colors = card) { EngineColumnContent(engines, engineKind) }
                    Card(colors = card) { PromptSection(prompt) }
                    Card(colors = card) { MusicSectionContent(musicMode, musicPicker, musicUri, youtubeUrl, musicStart) }
                    // An error message takes priority over the status line; only one of them is
                    // shown.
                    if (error.value.isNotEmpty()) Text(error.value, color = hot, fontSize = 13.sp)
                    else if (status.value.isNotEmpty()) Text(status.value, color = Color(0xFF94A3B8), fontSize = 12.sp)
                    Button(
                        onClick = { scope.launch { if (!short()) submit() } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Render video") }
                }
                "working" -> MagicLoader(status.value)
                else -> {
                    // key(url) creates a new player view when the URL changes, since an
                    // AndroidView factory runs only when its view is first created.
                    resultUrl.value?.let { url ->
                        key(url) {
                            AndroidView(factory = VfxVideoPlayerFactory(url), modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f))
                        }
                    }
                    if (musicNote.value.isNotEmpty()) Text(musicNote.value, color = amber, fontSize = 12.sp)
                    Button(
                        onClick = ResetStateAction(stage, resultUrl, videoUri, thumbs, durationMs, prompt, musicMode, youtubeUrl, musicUri, musicNote, error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("New edit") }
                }
            }
        }
    }
}

/** Thumbnail strip with draggable start/end handles; the window stays within minWindowMs..maxWindowMs. */
@Composable
internal fun TrimStrip(
    thumbs: List<Bitmap>,
    totalMs: Long,
    startMs: Long,
    endMs: Long,
    maxWindowMs: Long,
    minWindowMs: Long,
    onChange: (Long, Long) -> Unit,
) {
    // rememberUpdatedState lets the pointerInput block, which restarts only when totalMs or the
    // window limits change, still read the latest start, end and callback.
    val curStart = rememberUpdatedState(startMs)
    val curEnd = rememberUpdatedState(endMs)
    val curOnChange = rememberUpdatedState(onChange)
    // A remembered IntRef that keeps its value across recompositions and is shared by the
    // drag-start and drag handlers.
    val target = remember { Ref.IntRef() }
    Box(
        Modifier.fillMaxWidth().height(56.dp).background(Color(0xFF1E293B))
            .pointerInput(totalMs, minWindowMs, maxWindowMs) {
                detectHorizontalDragGestures(
                    onDragStart = TrimStripDragStartHandler(totalMs, this, target, curStart, curEnd),
                    onHorizontalDrag = TrimStripDragHandler(this, totalMs, target, minWindowMs, maxWindowMs, curEnd, curOnChange, curStart),
                )
            },
    ) {
        // Each thumbnail gets equal weight across the width; with no thumbnails the row stays
        // empty.
        Row(Modifier.matchParentSize()) {
            thumbs.forEach {
                Image(it.asImageBitmap(), null, Modifier.weight(1f).fillMaxHeight(), contentScale = ContentScale.Crop)
            }
        }
        // Skipped while the duration is 0, which also avoids dividing by zero in the position
        // math.
        if (totalMs > 0) Canvas(Modifier.matchParentSize()) {
            // Maps time to pixels: a width of 800 px, a total of 20_000 ms and a start at 5_000 ms
            // give x0 = 200 px.
            val x0 = size.width * startMs / totalMs
            val x1 = size.width * endMs / totalMs
            val shade = Color.Black.copy(alpha = 0.6f)
            // The part before the window is shaded, the part after it is shaded next, and the
            // window itself gets an outline.
            drawRect(shade, size = Size(x0, size.height))
            drawRect(shade, topLeft = Offset(x1, 0f), size = Size(size.width - x1, size.height))
            drawRect(good, topLeft = Offset(x0, 0f), size = Size(x1 - x0, size.height), style = Stroke(3.dp.toPx()))
        }
    }
}

/** Manual / auto labels of the trim mode buttons (TrimSettingsContent). */
internal object TrimModeLabels {
    val trimMyself: @Composable RowScope.() -> Unit = { Text("✂ Trim myself", fontSize = 12.sp) }
    val autoPick: @Composable RowScope.() -> Unit = { Text("✨ Auto pick", fontSize = 12.sp) }
}

/** 65000 → "1:05". */
internal fun fmt(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** Duration in ms and 8 strip frames; a video the platform can't read gives 0 and no frames. */
internal fun probeAndThumbs(ctx: Context, uri: Uri): Pair<Long, List<Bitmap>> {
    // The retriever is released in finally, on both the success path and the failure path.
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(ctx, uri)
        // A missing or non-numeric duration becomes 0, and every frame is then requested at time
        // 0.
        val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        // getFrameAtTime takes microseconds, so frame i is taken at i/8 of the duration: for
        // 16_000 ms, i = 2 gives 4_000_000 µs, which is 4 s. mapNotNull drops frames that can't be
        // read, so the list can hold fewer than 8.
        ms to (0 until 8).mapNotNull { i ->
            r.getFrameAtTime(ms * 1000 * i / 8, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.let { Bitmap.createScaledBitmap(it, 160, 160 * it.height / it.width, true) }
        }
    } catch (e: RuntimeException) {
        // A RuntimeException from setDataSource or from frame extraction yields the empty result
        // instead of propagating.
        0L to emptyList()
    } finally {
        r.release()
    }
}

/**
 * The helpers below read or write a remembered holder; a write recomposes whatever reads that
 * holder.
 */
internal fun getAutoMode(autoMode: MutableState<Boolean>) = autoMode.value
internal fun setAutoMode(autoMode: MutableState<Boolean>, value: Boolean) { autoMode.value = value }
internal fun getThumbs(thumbs: MutableState<List<Bitmap>>) = thumbs.value
internal fun setThumbs(thumbs: MutableState<List<Bitmap>>, value: List<Bitmap>) { thumbs.value = value }
internal fun getDurationMs(durationMs: MutableState<Long>) = durationMs.value
internal fun setDurationMs(durationMs: MutableState<Long>, value: Long) { durationMs.value = value }
internal fun getStartMs(startMs: MutableState<Long>) = startMs.value
internal fun setStartMs(startMs: MutableState<Long>, value: Long) { startMs.value = value }
internal fun getEndMs(endMs: MutableState<Long>) = endMs.value
internal fun setEndMs(endMs: MutableState<Long>, value: Long) { endMs.value = value }
internal fun setStatus(status: MutableState<String>, value: String) { status.value = value }
internal fun setStage(stage: MutableState<String>, value: String) { stage.value = value }
internal fun setError(error: MutableState<String>, value: String) { error.value = value }
internal fun setResultUrl(resultUrl: MutableState<String?>, value: String?) { resultUrl.value = value }
internal fun setVideoUri(videoUri: MutableState<Uri?>, value: Uri?) { videoUri.value = value }
internal fun setPrompt(prompt: MutableState<String>, value: String) { prompt.value = value }
internal fun setMusicMode(musicMode: MutableState<String>, value: String) { musicMode.value = value }
internal fun setYoutubeUrl(youtubeUrl: MutableState<String>, value: String) { youtubeUrl.value = value }
internal fun setMusicUri(musicUri: MutableState<Uri?>, value: Uri?) { musicUri.value = value }
internal fun setMusicNote(musicNote: MutableState<String>, value: String) { musicNote.value = value }
internal fun setEngineKind(engineKind: MutableState<String>, value: String) { engineKind.value = value }
