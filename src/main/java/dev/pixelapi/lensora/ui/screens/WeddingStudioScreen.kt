/*
 * Runs a batch wedding photo project. On entry it loads the latest project, then shows either a
 * create form or that project's progress and counts, with actions to add photos, start, cancel,
 * retry failures and open the results. Each action button runs through act, which sets a busy
 * label, clears the error and stores a failure's message; the busy label disables those buttons
 * until the action ends. A project that has left draft and is not terminal is reloaded every 2 s.
 * The failed-photo list is fetched again whenever the project id or its failed count changes.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.ui.theme.amber
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** `natural_warm` is the only preset id the app knows (the server's default). */
private val PRESETS = listOf(WeddingPreset("natural_warm", "Natural warm", "The studio's default look"))

@Composable
fun WeddingStudioScreen(onBack: () -> Unit, onRequestSupport: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val project = remember { mutableStateOf<PixelApi.WeddingProject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val uploadProgress = remember { mutableStateOf(0f) }
    // Separates "still loading" from "there is no project", which both leave project null.
    var loaded by remember { mutableStateOf(false) }
    // What is running now ("Uploading 1 of 3"), or null when idle.
    var busy by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var preset by remember { mutableStateOf(PRESETS[0].id) }
    var failed by remember { mutableStateOf<List<PixelApi.WeddingAsset>>(emptyList()) }

    // A CancellationException is rethrown so that leaving the screen stops the coroutine instead
    // of showing a message; any other failure lands in error and busy is cleared afterwards.
    fun act(label: String, block: suspend () -> Unit) {
        scope.launch {
            busy = label
            error.value = null
            try { block() } catch (e: Throwable) { if (e is CancellationException) throw e; error.value = e.message }
            busy = null
        }
    }

    // Resume the latest project, if there is one.
    LaunchedEffect(Unit) {
        // A failure is shown as an error, and loaded is still set, so the create form appears.
        try { project.value = PixelApi.latestWeddingProject(context.apiKeyOrThrow()) } catch (e: Throwable) { if (e is CancellationException) throw e; error.value = e.message }
        loaded = true
    }
    val p = project.value
    // A started project is followed every 2 s until its status is terminal.
    val following = p != null && p.status != "draft" && !p.terminal
    // following is captured when the effect starts and never changes inside the loop. The loop
    // ends when a reload makes the project terminal, because following then becomes false, the key
    // changes and this effect is cancelled and restarted with a loop that does not run.
    LaunchedEffect(p?.projectId, following) {
        while (following) {
            delay(2_000)
            // Stops if the project was cleared through "New project".
            val cur = project.value ?: break
            try {
                project.value = PixelApi.weddingProject(context.apiKeyOrThrow(), cur.projectId)
            } catch (e: PixelApi.SessionExpired) {
                error.value = e.message; break
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                error.value = e.message
            }
        }
    }
    LaunchedEffect(p?.projectId, p?.counts?.failed) {
        // With no project or no failures, the list is emptied without a request; a failed fetch
        // shows the error and also gives an empty list.
        failed = if (p == null || p.counts.failed == 0) emptyList()
        else try { PixelApi.failedWeddingAssets(context.apiKeyOrThrow(), p.projectId) } catch (e: Throwable) { if (e is CancellationException) throw e; error.value = e.message; emptyList() }
    }
    // Ignored when there is no project or nothing was picked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val cur = project.value
        if (cur != null && uris.isNotEmpty()) act("Uploading…") {
            val key = context.apiKeyOrThrow()
            uris.forEachIndexed { i, uri ->
                busy = "Uploading ${i + 1} of ${uris.size}"
                // The bar restarts at 0 for each file, so it shows the progress of the current
                // upload only.
                uploadProgress.value = 0f
                PixelApi.uploadWeddingAsset(
                    context, key, cur.projectId, uri, UUID.randomUUID().toString(), cur.counts.total + i,
                    onProgress = WeddingUploadProgress(uploadProgress),
                )
            }
            // The project is reloaded after all uploads so that the counts include the new photos.
            project.value = PixelApi.weddingProject(key, cur.projectId)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Wedding Batch Studio", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onRequestSupport) { Text("Support") }
        }
        if (!loaded) {
            Text("Loading your project…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (p == null) {
            Text("New project", fontWeight = FontWeight.Bold)
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Project name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            PRESETS.forEach { pr ->
                FilterChip(selected = preset == pr.id, onClick = { preset = pr.id }, label = { Text("${pr.label} · ${pr.note}") })
            }
            Button(onClick = {
                act("Creating…") {
                    // A blank name falls back to "Wedding project", and each create sends a fresh
                    // UUID.
                    project.value = PixelApi.createWeddingProject(context.apiKeyOrThrow(), name.ifBlank { "Wedding project" }, preset, UUID.randomUUID().toString())
                }
            }, enabled = busy == null) { Text("Create project") }
        } else {
            val c = p.counts
            Text(p.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Preset: ${p.preset} · Status: ${p.status}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // progressPercent is on a 0-100 scale and the bar takes 0-1, so 45.0 becomes 0.45.
            LinearProgressIndicator(progress = { (p.progressPercent / 100.0).toFloat() }, modifier = Modifier.fillMaxWidth())
            Text("${p.progressPercent.roundToInt()}% · ${c.completed} of ${c.total} done · ${c.failed} failed · ${c.cancelled} cancelled · ${c.remaining} left")
            p.errorMessage?.let { Text(it, color = hot) }
            // Photos can be added and processing started only in draft, and starting also needs at
            // least one photo.
            if (p.status == "draft") {
                OutlinedButton(onClick = { picker.launch("image/*") }, enabled = busy == null) { Text("Add photos") }
                Button(onClick = {
                    act("Starting…") { project.value = PixelApi.startWeddingProject(context.apiKeyOrThrow(), p.projectId) }
                }, enabled = busy == null && c.total > 0) { Text("Start processing") }
            }
            // Cancel is offered only while the project is being polled.
            if (following) {
                OutlinedButton(onClick = { act("Cancelling…") { cancelProject(p, context, project, error) } }, enabled = busy == null) { Text("Cancel project") }
            }
            if (failed.isNotEmpty()) {
                Text("Failed photos", fontWeight = FontWeight.Bold, color = amber)
                failed.forEach { a -> Text("${a.filename}: ${a.errorMessage ?: a.status}", fontSize = 13.sp) }
                Button(onClick = { act("Retrying…") { retryProject(p, context, project, error) } }, enabled = busy == null) { Text("Retry failed photos") }
            }
            p.deliveryUrl?.let { url -> Button(onClick = { uriHandler.openUri(url) }) { Text("Open delivery") } }
            p.manifestUrl?.let { url -> OutlinedButton(onClick = { uriHandler.openUri(url) }) { Text("Open manifest") } }
            // Clearing the project brings back the create form and changes the polling effect's
            // key.
            if (p.terminal) TextButton(onClick = { project.value = null }) { Text("New project") }
        }
        busy?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The bar appears for "Uploading…" and for each per-file "Uploading i of n" label.
            if (it.startsWith("Uploading")) LinearProgressIndicator(progress = { uploadProgress.value }, modifier = Modifier.fillMaxWidth())
        }
        error.value?.let { Text(it, color = hot) }
    }
}
