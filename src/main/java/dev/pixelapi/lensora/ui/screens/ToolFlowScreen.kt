package dev.pixelapi.lensora.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import dev.pixelapi.lensora.network.BuildIns
import dev.pixelapi.lensora.network.EditHandoffBus
import dev.pixelapi.lensora.network.GenerationManager
import dev.pixelapi.lensora.network.LivePricing
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.ToolResponse
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.review.requestInAppReview
import dev.pixelapi.lensora.tools.ResultKind
import dev.pixelapi.lensora.tools.Tool
import dev.pixelapi.lensora.tools.ToolField
import dev.pixelapi.lensora.ui.components.BeforeAfterSlider
import dev.pixelapi.lensora.ui.components.ContentReportButton
import dev.pixelapi.lensora.ui.components.FacePickerDialog
import dev.pixelapi.lensora.ui.components.MagicLoader
import dev.pixelapi.lensora.ui.components.cropToFace
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import dev.pixelapi.lensora.util.MediaSaver
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Runs any tool of ToolDefs: its inputs, cost and gate, the job, then its result by ResultKind. */
@Composable
fun ToolFlowScreen(
    tool: Tool,
    onBack: () -> Unit,
    onPaywallRequested: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHome: () -> Unit,
    onPublished: (String) -> Unit = ToolFlowScreenTextIgnored,
) {
    val ctx = LocalContext.current
    // Toasts and navigation after a network call need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val stage = remember { mutableStateOf(Stage.READY) }
    val statusText = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val account = remember { mutableStateOf<PixelApi.Account?>(null) }
    val prompt = remember { mutableStateOf("") }
    val imageBytes = remember { mutableStateOf<ByteArray?>(null) }
    val inputBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val inputVideoUri = remember { mutableStateOf<Uri?>(null) }
    val extraValues = remember {
        mutableStateMapOf<String, String?>().apply { tool.extraFields.forEach { f -> defaultValue(f)?.let { put(f.name, it) } } }
    }
    val extraImages = remember { mutableStateMapOf<String, ByteArray?>() }
    val extraMultiImages = remember { mutableStateMapOf<String, List<ByteArray>?>() }
    val extraMedia = remember { mutableStateMapOf<String, PixelApi.ContentUriUpload?>() }
    val extraMediaThumbs = remember { mutableStateMapOf<String, Bitmap>() }
    val currentJobId = remember { mutableStateOf<String?>(null) }
    val invitationItems = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    val invitationBatchId = remember { mutableStateOf<String?>(null) }
    val resultMimeExt = remember { mutableStateOf("png") }
    val resultUrl = remember { mutableStateOf<String?>(null) }
    val resultBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val resultText = remember { mutableStateOf<String?>(null) }
    val resultAudio = remember { mutableStateOf<ByteArray?>(null) }
    val resultModel = remember { mutableStateOf<ByteArray?>(null) }
    val resultVideoUrl = remember { mutableStateOf<String?>(null) }
    val resultStatus = remember { mutableStateOf<String?>(null) }
    val faces = remember { mutableStateOf<List<PixelApi.DetectedFace>>(emptyList()) }
    // A background run of this tool (GenerationManager) outlives the screen and is picked up here.
    val background = remember { mutableStateOf(GenerationManager.currentFor(tool.id)) }
    val onSignInRequired = { onPublished("signin") }
    // A rejected key is dropped (sign-in leaves at once while a key is stored), then sign-in opens.
    val onSessionExpired: () -> Unit = { scope.launch { clearUserAndSignOut(ctx) { onPublished("signin") } } }

    fun runWith(bytes: ByteArray?) = runJob(scope, stage, statusText, ctx, onSignInRequired, tool, onSessionExpired,
        currentJobId, invitationItems, invitationBatchId, resultMimeExt, resultUrl, resultBitmap, errorText,
        resultText, resultAudio, resultModel, resultVideoUrl, resultStatus, account,
        extraValues, extraImages, extraMultiImages, extraMedia, inputVideoUri, prompt, bytes)

    suspend fun show(r: ToolResponse, bytes: ByteArray?) = showResult(ctx, tool, r, bytes, stage, currentJobId,
        invitationItems, invitationBatchId, resultMimeExt, resultUrl, resultBitmap, resultText, resultAudio,
        resultModel, resultVideoUrl, resultStatus)

    LaunchedEffect(tool.id) {
        // A result handed over from another tool's editor becomes this tool's photo.
        EditHandoffBus.take(tool.id)?.let { h ->
            val bytes = h.bitmap?.let(::jpegBytes) ?: h.imageUrl?.let { runCatching { fetchOutputBytes(it) }.getOrNull() }
            imageBytes.value = bytes
            inputBitmap.value = h.bitmap ?: bytes?.let(::decodeBitmap)
        }
        account.value = PixelApi.account(UserStore.apiKey(ctx))
        // A job left running when the screen closed (savePendingJobRecord) is followed to its end.
        val pending = UserStore.pendingJob(ctx)?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (pending == null || pending.optString("toolId") != tool.id || background.value != null) return@LaunchedEffect
        stage.value = Stage.RUNNING
        statusText.value = "Picking up your previous job…"
        currentJobId.value = pending.optString("genId")
        try {
            val key = UserStore.apiKey(ctx)
            val deadline = System.currentTimeMillis() + 900_000L
            var r: ToolResponse? = null
            while (r == null) {
                if (System.currentTimeMillis() > deadline) throw RuntimeException("Your job is still processing. Reopen this tool to check again.")
                r = PixelApi.checkGeneration(key, pending.optString("pollPath"))
                if (r == null) delay(2_500)
            }
            show(r, null)
            UserStore.clearPendingJob(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (e is PixelApi.TerminalJobFailure) UserStore.clearPendingJob(ctx)
            errorText.value = e.message ?: "Something went wrong. Please try again."
            stage.value = Stage.ERROR
        }
    }
    LaunchedEffect(background.value) {
        val h = background.value ?: return@LaunchedEffect
        h.state.collect { s ->
            when (s) {
                is GenerationManager.JobState.Done -> {
                    h.acknowledge()
                    try {
                        show(ToolResponse(s.generationId, s.outputUrl, "completed"), s.bytes)
                    } catch (e: Exception) {
                        errorText.value = e.message; stage.value = Stage.ERROR
                    }
                }
                is GenerationManager.JobState.Error -> {
                    h.acknowledge(); errorText.value = s.userMessage; stage.value = Stage.ERROR
                }
                is GenerationManager.JobState.Running -> { stage.value = Stage.RUNNING; statusText.value = s.statusText }
                GenerationManager.JobState.Submitting -> stage.value = Stage.RUNNING
            }
        }
    }

    // "" is the main photo; any other target is the name of the field being picked for.
    val pickTarget = remember { mutableStateOf("") }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val bytes = readBytes(ctx, uri) ?: return@launch
            if (pickTarget.value.isEmpty()) {
                imageBytes.value = bytes; inputBitmap.value = decodeBitmap(bytes)
            } else extraImages[pickTarget.value] = bytes
        }
    }
    val multiPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val f = tool.extraFields.filterIsInstance<ToolField.MultiImage>().firstOrNull { it.name == pickTarget.value }
        if (f != null && uris.isNotEmpty()) scope.launch {
            extraMultiImages[f.name] = uris.take(f.maxItems).mapNotNull { readBytes(ctx, it) }
        }
    }
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val f = tool.extraFields.filterIsInstance<ToolField.VideoInput>().firstOrNull { it.name == pickTarget.value }
        // The "video" field is the tool's own video (runTool's videoUpload); other media go through extraMedia.
        if (uri != null && f != null) {
            if (f.name == "video") inputVideoUri.value = uri
            else scope.launch { handleExtraMediaPick(ctx, tool, uri, f.name, f.mime, extraMedia, extraMediaThumbs) }
        }
    }
    val videoThumb by produceState<Bitmap?>(null, inputVideoUri.value) {
        value = inputVideoUri.value?.let { withContext(Dispatchers.IO) { toolFlowScreenVideoThumbnail(ctx, it) } }
    }

    Box(Modifier.fillMaxSize().background(ink)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 56.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back",
                    modifier = Modifier.padding(8.dp).clickable(onClick = onBack),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    tool.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                )
                account.value?.let { Text("${fmtCredits(it.credits)} credits", color = accent, fontSize = 12.sp) }
                Icon(
                    Icons.Default.Settings, contentDescription = "settings",
                    modifier = Modifier.padding(8.dp).clickable(onClick = onOpenSettings),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (stage.value) {
                    Stage.READY -> ReadyPane(
                        tool, inputBitmap.value, videoThumb, prompt.value, extraValues, extraImages, extraMultiImages,
                        extraMedia, extraMediaThumbs, inputVideoUri.value != null, errorText.value,
                        onPickImage = { pickTarget.value = it; imagePicker.launch("image/*") },
                        onPickMulti = { pickTarget.value = it; multiPicker.launch("image/*") },
                        onPickMedia = { pickTarget.value = it.name; mediaPicker.launch(it.mime) },
                        onRun = {
                            val img = imageBytes.value
                            if (!tool.needsFaceSelection || img == null) runWith(img) else scope.launch {
                                stage.value = Stage.RUNNING; statusText.value = "Looking for faces…"
                                val found = runCatching { runFaceDetection(UserStore.apiKey(ctx), img).faces }.getOrDefault(emptyList())
                                stage.value = Stage.READY
                                if (found.isEmpty()) runWith(img) else faces.value = found
                            }
                        },
                        // The background worker takes the photo, prompt, values and extra images only.
                        onRunInBackground = if (tool.id == "motion-invitation" ||
                            tool.extraFields.any { it is ToolField.MultiImage || it is ToolField.VideoInput }) null else { ->
                            scope.launch {
                                missingInput(tool, imageBytes.value, prompt.value, extraImages, extraMultiImages, extraMedia, null)
                                    ?.let { errorText.value = it; return@launch }
                                val values = sentValues(tool, extraValues)
                                val (key, freeTask) = passGate(ctx, tool, values, account, stage, onSignInRequired) ?: return@launch
                                // The screen may be gone when the worker finishes, so the free task is counted now.
                                if (freeTask) UserStore.incrementFreeTasks(ctx)
                                background.value = GenerationManager.submit(ctx, tool, key, imageBytes.value,
                                    prompt.value.ifBlank { null }, values, extraImages.present())
                                Toast.makeText(ctx, "Running in the background. We'll notify you when it's ready.", Toast.LENGTH_LONG).show()
                            }
                        },
                        onPromptChange = { prompt.value = it; errorText.value = null },
                        onValueChange = { k, v -> extraValues[k] = v },
                    )
                    Stage.RUNNING -> MagicLoader(statusText.value, Modifier.padding(top = 48.dp))
                    Stage.RESULT -> {
                        ResultPane(
                            tool, inputBitmap.value, resultBitmap, resultUrl, resultVideoUrl.value, resultText.value,
                            resultAudio.value, resultModel.value, resultMimeExt.value, currentJobId.value,
                            invitationItems.value, invitationBatchId.value, prompt.value.ifBlank { tool.id },
                            onSignInRequired, onSessionExpired, onPublished, onOpenHome,
                            onNew = { stage.value = Stage.READY },
                            onHandoff = { toolId, bmp ->
                                EditHandoffBus.emit(toolId, resultUrl.value, bmp); onPublished("tool/$toolId")
                            },
                        )
                        // A VFX job is approved (and run again) or rejected by the user.
                        if (tool.endpoint.startsWith("/v1/vfx/") && currentJobId.value != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button({
                                scope.launch {
                                    approveVfxJob(ctx, currentJobId, scope, stage, statusText, onSignInRequired, tool,
                                        onSessionExpired, invitationItems, invitationBatchId, resultMimeExt, resultUrl,
                                        resultBitmap, errorText, resultText, resultAudio, resultModel, resultVideoUrl,
                                        resultStatus, account, extraValues, extraImages, extraMultiImages, extraMedia,
                                        inputVideoUri, prompt)
                                }
                            }) { Text("Approve") }
                            OutlinedButton({ scope.launch { rejectVfxJob(ctx, currentJobId, stage) } }) { Text("Reject") }
                        }
                    }
                    Stage.ERROR -> {
                        Text(errorText.value ?: "Something went wrong. Please try again.", color = hot, fontSize = 15.sp)
                        Button({ runWith(imageBytes.value) }, Modifier.fillMaxWidth()) { Text("Try again") }
                        TextButton({ errorText.value = null; stage.value = Stage.READY }, Modifier.fillMaxWidth()) { Text("Change inputs") }
                    }
                    Stage.BLOCKED_PAYWALL -> {
                        Text("You're out of credits", color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("Upgrade to keep creating with ${tool.title}.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Button(onPaywallRequested, Modifier.fillMaxWidth()) { Text("See plans") }
                        TextButton({ stage.value = Stage.READY }, Modifier.fillMaxWidth()) { Text("Back") }
                    }
                }
            }
        }
    }
    if (faces.value.isNotEmpty()) FacePickerDialog(faces.value, onDismiss = { faces.value = emptyList() }, onPicked = { face ->
        faces.value = emptyList()
        runWith(inputBitmap.value?.let { cropToFace(it, face) }?.let(::jpegBytes) ?: imageBytes.value)
    })
}

@Composable
private fun ReadyPane(
    tool: Tool,
    inputBitmap: Bitmap?,
    videoThumb: Bitmap?,
    prompt: String,
    extraValues: Map<String, String?>,
    extraImages: Map<String, ByteArray?>,
    extraMultiImages: Map<String, List<ByteArray>?>,
    extraMedia: Map<String, PixelApi.ContentUriUpload?>,
    extraMediaThumbs: Map<String, Bitmap>,
    hasVideo: Boolean,
    errorText: String?,
    onPickImage: (String) -> Unit,
    onPickMulti: (String) -> Unit,
    onPickMedia: (ToolField.VideoInput) -> Unit,
    onRun: () -> Unit,
    onRunInBackground: (() -> Unit)?,
    onPromptChange: (String) -> Unit = ReadyPaneTextIgnored,
    onValueChange: (String, String) -> Unit = ReadyPaneTextPairIgnored,
) {
    val values = sentValues(tool, extraValues)
    val cost by produceState(tool.baseCredits.toDouble(), values) { value = estimateCredits(tool, values) }
    Text(tool.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    if (tool.needsImage || tool.optionalImage) Box(
        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(18.dp)).background(Color(0x22FFFFFF))
            .clickable { onPickImage("") },
        contentAlignment = Alignment.Center,
    ) {
        if (inputBitmap != null) Image(inputBitmap.asImageBitmap(), "your photo", Modifier.fillMaxSize())
        else Text(if (tool.needsImage) "Tap to pick a photo" else "Tap to add a photo (optional)", color = accent)
    }
    if (tool.needsPrompt || tool.optionalPrompt) OutlinedTextField(
        prompt, onPromptChange, Modifier.fillMaxWidth(),
        label = { Text(if (tool.needsPrompt) "Prompt" else "Prompt (optional)") },
        placeholder = tool.promptPlaceholder?.let { { Text(it) } },
    )
    tool.extraFields.filter { isVisible(it, extraValues) }.forEach { f ->
        when (f) {
            is ToolField.Text -> OutlinedTextField(
                extraValues[f.name].orEmpty(), { onValueChange(f.name, it) }, Modifier.fillMaxWidth(),
                label = { Text(f.label) }, placeholder = { Text(f.placeholder) },
            )
            is ToolField.Number -> {
                val v = extraValues[f.name]?.toIntOrNull() ?: f.default
                Text("${f.label}: $v", color = MaterialTheme.colorScheme.onBackground)
                Slider(v.toFloat(), { onValueChange(f.name, it.roundToInt().toString()) }, valueRange = f.min.toFloat()..f.max.toFloat())
            }
            is ToolField.Range -> {
                val v = extraValues[f.name]?.toFloatOrNull() ?: f.default
                Text("${f.label}: ${f.format.format(v)}", color = MaterialTheme.colorScheme.onBackground)
                Slider(v, { onValueChange(f.name, it.toString()) }, valueRange = f.min..f.max,
                    steps = (((f.max - f.min) / f.step).roundToInt() - 1).coerceAtLeast(0))
            }
            is ToolField.Select -> {
                Text(f.label, color = MaterialTheme.colorScheme.onBackground)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(f.options) { (k, label) ->
                        FilterChip(extraValues[f.name] == k, { onValueChange(f.name, k) }, label = { Text(label) })
                    }
                }
            }
            is ToolField.ImageInput -> PickButton(f.label, if (extraImages[f.name] != null) "picked" else null, null) { onPickImage(f.name) }
            is ToolField.MultiImage -> PickButton(f.label, extraMultiImages[f.name]?.let { "${it.size} picked" }, null) { onPickMulti(f.name) }
            is ToolField.VideoInput -> if (f.name == "video") {
                PickButton(f.label, if (hasVideo) "picked" else null, videoThumb) { onPickMedia(f) }
            } else {
                PickButton(f.label, extraMedia[f.name]?.displayName, extraMediaThumbs[f.name]) { onPickMedia(f) }
            }
        }
    }
    errorText?.let { Text(it, color = hot, fontSize = 14.sp) }
    Text(
        "Estimated cost: ${fmtCredits(cost)} credits" + (tool.surchargeNote?.let { " · $it" } ?: ""),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
    )
    Button(onRun, Modifier.fillMaxWidth()) { Text("Generate") }
    onRunInBackground?.let { TextButton(it, Modifier.fillMaxWidth()) { Text("Run in background") } }
}

@Composable
private fun PickButton(label: String, picked: String?, thumb: Bitmap?, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth()) {
        thumb?.let {
            Image(it.asImageBitmap(), null, Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(8.dp))
        }
        Text(picked?.let { "$label — $it" } ?: label)
    }
}

@Composable
private fun ResultPane(
    tool: Tool,
    before: Bitmap?,
    resultBitmap: MutableState<Bitmap?>,
    resultUrl: MutableState<String?>,
    videoUrl: String?,
    text: String?,
    audio: ByteArray?,
    model: ByteArray?,
    ext: String,
    jobId: String?,
    invitationItems: List<Pair<String, String>>?,
    invitationBatchId: String?,
    promptStem: String,
    onSignInRequired: () -> Unit,
    onSessionExpired: () -> Unit,
    onPublished: (String) -> Unit,
    onOpenHome: () -> Unit,
    onNew: () -> Unit = ResultPaneIgnored,
    onHandoff: (String, Bitmap?) -> Unit = ResultPaneBitmapIgnored,
) {
    val ctx = LocalContext.current
    // Toasts and navigation after a network call need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val savedUri = remember { mutableStateOf<Uri?>(null) }
    val editing = remember { mutableStateOf(false) }
    val bitmap = resultBitmap.value
    val toast = { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    when {
        bitmap != null -> if (editing.value) NativePostEditor(
            bitmap, resultUrl.value.orEmpty(),
            onDismiss = { editing.value = false },
            onSave = { scope.launch { saveAndNotifyPng(ctx, onSignInRequired, it, tool) } },
            onShare = { scope.launch { shareOrNotifySaved(ctx, onSignInRequired, it, tool) } },
            onOutfitTryOn = { onHandoff("outfit-tryon", it) },
            onApplied = { b, u -> resultBitmap.value = b; resultUrl.value = u },
            onSessionExpired = onSessionExpired,
        ) else {
            if (before != null) BeforeAfterSlider(before.asImageBitmap(), bitmap.asImageBitmap())
            else Image(bitmap.asImageBitmap(), "result", Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ scope.launch { saveAndNotifyPng(ctx, onSignInRequired, bitmap, tool) } }) { Text("Save") }
                OutlinedButton({ scope.launch { shareOrNotifySaved(ctx, onSignInRequired, bitmap, tool) } }) { Text("Share") }
                OutlinedButton({ editing.value = true }) { Text("Edit") }
            }
        }
        videoUrl != null -> {
            AndroidView(
                { VideoView(it).apply { setVideoURI(Uri.parse(videoUrl)); setOnPreparedListener { p -> p.isLooping = true; start() } } },
                Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(18.dp)),
            )
            invitationItems?.forEach { (name, url) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                    TextButton({ runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) { Text("Open") }
                }
            }
            if (invitationBatchId != null) OutlinedButton({
                scope.launch {
                    runCatching { PixelApi.fetchInvitationZip(UserStore.apiKey(ctx), invitationBatchId) }
                        .onSuccess { saveModelResult(ctx, it, "invitations_$invitationBatchId", "zip", savedUri) }
                        .onFailure { toast(it.message ?: "Could not download the invitations.") }
                }
            }, Modifier.fillMaxWidth()) { Text("Download all (ZIP)") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    scope.launch {
                        val ok = runCatching {
                            withContext(Dispatchers.IO) {
                                val f = File(ctx.cacheDir, "result.mp4").apply { writeBytes(fetchOutputBytes(videoUrl)) }
                                MediaSaver.saveVideoFile(ctx, f, tool.id)
                            }
                        }.getOrDefault(false)
                        toast(if (ok) "Saved to Movies/Lensora" else "Couldn't save the video.")
                    }
                }) { Text("Save video") }
                OutlinedButton({ onPublished("recents") }) { Text("Open in My Gallery") }
            }
        }
        audio != null -> {
            val player = remember { mutableStateOf<MediaPlayer?>(null) }
            DisposableEffect(audio) { AudioPlayerDisposable(player) }
            Text("Your track is ready", color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    val p = player.value ?: MediaPlayer().apply {
                        setDataSource(File(ctx.cacheDir, "result.$ext").apply { writeBytes(audio) }.path); prepare()
                    }.also { player.value = it }
                    if (p.isPlaying) p.pause() else p.start()
                }) { Text("Play / pause") }
                OutlinedButton({ scope.launch { saveAudioResult(ext, ctx, audio, promptStem, savedUri) } }) { Text("Save") }
                OutlinedButton({ scope.launch { shareOrSaveAudio(ext, ctx, savedUri, audio, promptStem) } }) { Text("Share") }
            }
        }
        model != null -> {
            Text("Your 3D model is ready", color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ scope.launch { saveModelResult(ctx, model, tool.id, ext, savedUri) } }) { Text("Save") }
                OutlinedButton({ scope.launch { shareOrSaveModel(ctx, savedUri, model, tool.id, ext) } }) { Text("Share") }
            }
        }
        text != null -> {
            val tts = remember { mutableStateOf<TextToSpeech?>(null) }
            DisposableEffect(text) { TextToSpeech(ctx) {}.also { tts.value = it }.let(::TtsDisposer) }
            Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp)
            OutlinedButton({ tts.value?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "result") }) { Text("Read aloud") }
        }
    }
    ContentReportButton(tool.id, jobId, resultUrl.value?.takeUnless { it.startsWith("data:") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onNew) { Text("Try another") }
        TextButton(onOpenHome) { Text("Done") }
    }
}

/**
 * One run of the tool with the screen's inputs: the required inputs are checked before any
 * request, then the gate, then PixelApi.runTool; the job is recorded before polling so a later
 * opening can pick it up. The last argument is the main photo (null for tools without one).
 */
internal fun runJob(
    scope: CoroutineScope,
    stage: MutableState<Stage>,
    statusText: MutableState<String>,
    ctx: Context,
    onSignInRequired: () -> Unit,
    tool: Tool,
    onSessionExpired: () -> Unit,
    currentJobId: MutableState<String?>,
    invitationItems: MutableState<List<Pair<String, String>>?>,
    invitationBatchId: MutableState<String?>,
    resultMimeExt: MutableState<String>,
    resultUrl: MutableState<String?>,
    resultBitmap: MutableState<Bitmap?>,
    errorText: MutableState<String?>,
    resultText: MutableState<String?>,
    resultAudio: MutableState<ByteArray?>,
    resultModel: MutableState<ByteArray?>,
    resultVideoUrl: MutableState<String?>,
    resultStatus: MutableState<String?>,
    account: MutableState<PixelApi.Account?>,
    extraValues: SnapshotStateMap<String, String?>,
    extraImages: SnapshotStateMap<String, ByteArray?>,
    extraMultiImages: SnapshotStateMap<String, List<ByteArray>?>,
    extraMedia: SnapshotStateMap<String, PixelApi.ContentUriUpload?>,
    inputVideoUri: MutableState<Uri?>,
    prompt: MutableState<String>,
    imageBytes: ByteArray?,
) {
    missingInput(tool, imageBytes, prompt.value, extraImages, extraMultiImages, extraMedia, inputVideoUri.value)
        ?.let { errorText.value = it; stage.value = Stage.READY; return }
    scope.launch {
        val values = sentValues(tool, extraValues)
        val (key, freeTask) = passGate(ctx, tool, values, account, stage, onSignInRequired) ?: return@launch
        errorText.value = null
        stage.value = Stage.RUNNING
        statusText.value = "Sending to AI…"
        launch { pollAccountAfterDelay(key == BuildIns.DEMO_API_KEY, stage, key, account) }
        try {
            val videoUpload = inputVideoUri.value?.let { withContext(Dispatchers.IO) { prepareVideoUpload(ctx, it, "video", "video/*") } }
            val r = PixelApi.runTool(
                tool, key, imageBytes, prompt.value.ifBlank { null }, values, extraImages.present(),
                extraMultiImages.present(), extraMedia.present(), videoUpload,
                onProgress = statusTextUpdater(statusText),
                onSubmitted = { id, path -> currentJobId.value = id; savePendingJobRecord(ctx, tool, id, path) },
            )
            showResult(ctx, tool, r, null, stage, currentJobId, invitationItems, invitationBatchId, resultMimeExt,
                resultUrl, resultBitmap, resultText, resultAudio, resultModel, resultVideoUrl, resultStatus)
            UserStore.clearPendingJob(ctx)
            if (freeTask) UserStore.incrementFreeTasks(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PixelApi.SessionExpired) {
            errorText.value = e.message; stage.value = Stage.ERROR
            onSessionExpired()
        } catch (e: Throwable) {
            // A 402 reaches here only as its "out of credits" message.
            if (OUT_OF_CREDITS.containsMatchIn(e.message.orEmpty())) stage.value = Stage.BLOCKED_PAYWALL
            else { errorText.value = e.message ?: "Something went wrong. Please try again."; stage.value = Stage.ERROR }
        }
    }
}

private val OUT_OF_CREDITS = Regex("(out of|not enough|insufficient)[a-z ]*credits", RegexOption.IGNORE_CASE)

/** Fetches a finished job's output and shows it the way the tool's ResultKind says; a success asks once for a review. */
internal suspend fun showResult(
    ctx: Context,
    tool: Tool,
    r: ToolResponse,
    bytes: ByteArray?,
    stage: MutableState<Stage>,
    currentJobId: MutableState<String?>,
    invitationItems: MutableState<List<Pair<String, String>>?>,
    invitationBatchId: MutableState<String?>,
    resultMimeExt: MutableState<String>,
    resultUrl: MutableState<String?>,
    resultBitmap: MutableState<Bitmap?>,
    resultText: MutableState<String?>,
    resultAudio: MutableState<ByteArray?>,
    resultModel: MutableState<ByteArray?>,
    resultVideoUrl: MutableState<String?>,
    resultStatus: MutableState<String?>,
) {
    val kind = tool.resultKind
    val data = if (kind == ResultKind.Video) null else bytes ?: fetchOutputBytes(r.outputUrl)
    resultBitmap.value = null; resultText.value = null; resultAudio.value = null; resultModel.value = null
    resultVideoUrl.value = null
    currentJobId.value = r.generationId.ifBlank { null }
    resultUrl.value = r.outputUrl
    resultStatus.value = r.status
    resultMimeExt.value = r.outputUrl.substringBefore('?').substringAfterLast('.', "").takeIf { it.length in 1..5 } ?: "bin"
    invitationItems.value = r.invitationItems.ifEmpty { null }
    invitationBatchId.value = r.invitationBatchId
    when {
        data == null -> resultVideoUrl.value = r.outputUrl
        kind == ResultKind.Audio -> resultAudio.value = data
        kind == ResultKind.Model3D -> resultModel.value = data
        kind is ResultKind.TextJson -> resultText.value = String(data).let { s -> runCatching { JSONObject(s).optString(kind.key) }.getOrDefault(s) }
        else -> resultBitmap.value = withContext(Dispatchers.IO) { decodeBitmap(data) }
            ?: throw RuntimeException("Couldn't load your result. Please try again.")
    }
    stage.value = Stage.RESULT
    if (!UserStore.reviewPromptDone(ctx)) {
        UserStore.markReviewPromptDone(ctx)
        (ctx as? Activity)?.let(::requestInAppReview)
    }
}

/**
 * The gate before a paid run: a stored key, then an account that can pay the estimate or a free
 * task left. Gives the key and whether the run is a free task, or null (sign-in asked, or paywall).
 */
private suspend fun passGate(
    ctx: Context,
    tool: Tool,
    values: Map<String, String>,
    account: MutableState<PixelApi.Account?>,
    stage: MutableState<Stage>,
    onSignInRequired: () -> Unit,
): Pair<String, Boolean>? {
    val key = UserStore.apiKey(ctx)
    if (key.isBlank()) { onSignInRequired(); return null }
    val acct = PixelApi.account(key)?.also { account.value = it }
    if (acct?.canGenerate(estimateCredits(tool, values)) == true) return key to false
    if (UserStore.freeTasksUsed(ctx) < BuildIns.FREE_TASKS_LIMIT) return key to true
    stage.value = Stage.BLOCKED_PAYWALL
    return null
}

/** Live price of the tool (its baseCredits when unknown) plus the surcharge when its field is truthy. */
internal suspend fun estimateCredits(tool: Tool, values: Map<String, String>): Double {
    val v = tool.surchargeField?.let { values[it] }
    val surcharge = if (!v.isNullOrBlank() && v != "false" && v != "0") tool.surchargeCredits else 0
    return LivePricing.credits(tool.id, tool.baseCredits.toDouble()) + surcharge
}

/** The message for the first required input left empty, or null. */
internal fun missingInput(
    tool: Tool,
    imageBytes: ByteArray?,
    prompt: String,
    extraImages: Map<String, ByteArray?>,
    extraMultiImages: Map<String, List<ByteArray>?>,
    extraMedia: Map<String, PixelApi.ContentUriUpload?>,
    inputVideoUri: Uri?,
): String? {
    if (tool.needsImage && imageBytes == null) return "Pick a photo first."
    if (tool.needsPrompt && prompt.isBlank()) return "Describe what you want first."
    for (f in tool.extraFields) when (f) {
        is ToolField.ImageInput -> if (extraImages[f.name] == null) return "Add ${f.label.lowercase()} first."
        is ToolField.MultiImage -> if ((extraMultiImages[f.name]?.size ?: 0) < f.minItems) return "Add at least ${f.minItems} photo(s) for ${f.label}."
        is ToolField.VideoInput -> if (!f.optional && (if (f.name == "video") inputVideoUri == null else extraMedia[f.name] == null)) return "Pick ${f.label.lowercase()} first."
        else -> Unit
    }
    return null
}

/** Values of the fields now shown (a Select with visibleWhen only while its condition holds). */
internal fun sentValues(tool: Tool, extraValues: Map<String, String?>): Map<String, String> =
    tool.extraFields.filter { isVisible(it, extraValues) }
        .mapNotNull { f -> extraValues[f.name]?.let { f.name to it } }.toMap()

private fun isVisible(f: ToolField, extraValues: Map<String, String?>): Boolean =
    f !is ToolField.Select || f.visibleWhen == null || extraValues[f.visibleWhen.first] == f.visibleWhen.second

private fun defaultValue(f: ToolField): String? = when (f) {
    is ToolField.Text -> f.default
    is ToolField.Number -> f.default.toString()
    is ToolField.Range -> f.default.toString()
    is ToolField.Select -> f.default
    else -> null
}

private fun <V : Any> Map<String, V?>.present(): Map<String, V> = mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

/** A credit amount as the screens show it: whole numbers bare, others to one decimal. */
internal fun fmtCredits(c: Double): String = if (c % 1.0 == 0.0) c.toLong().toString() else "%.1f".format(c)

private suspend fun readBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
}

private fun decodeBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

internal fun jpegBytes(bmp: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()

/** First frame of a picked video, or null when none can be read (an audio file, an unreadable uri). */
internal fun loadVideoThumbnail(ctx: Context, uri: Uri): Bitmap? = runCatching {
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(ctx, uri)
        r.frameAtTime
    } finally {
        r.release()
    }
}.getOrNull()
