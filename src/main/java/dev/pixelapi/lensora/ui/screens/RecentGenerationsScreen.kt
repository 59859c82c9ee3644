/*
 * Shows the user's recent generations as a full-screen gallery and opens a chosen result in a
 * viewer dialog. The screen fetches the list once with the stored API key, then shows a spinner,
 * an empty-state message or a lazy list of rows. Each row decides whether its result can be opened
 * (it has an output URL and is not expired); only then is it clickable and shows a remote
 * thumbnail. A tap stores the generation in the screen's viewing state, which brings up the
 * dialog, and closing the dialog clears that state. The dialog treats the URL as a video or an
 * image; for an image it downloads the bytes off the main thread and decodes them into a bitmap,
 * and its Save button is enabled only for a video or once the bitmap exists.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.ui.components.ContentReportButton
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "My Gallery": lists the user's recent generations. Tapping an available
 * result opens it in a viewer dialog.
 */
@Composable
fun RecentGenerationsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<PixelApi.RecentGen>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Non-null while a generation is open in the viewer dialog; RecentRow's tap callback sets it
    // and the dialog's close callback resets it to null.
    var viewing by remember { mutableStateOf<PixelApi.RecentGen?>(null) }
    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on every
    // recomposition. A blank stored key skips the request and leaves an empty list, which the when
    // below shows as the empty state; otherwise recentGenerations is called with the key and 100.
    LaunchedEffect(Unit) {
        val key = UserStore.apiKey(ctx)
        items = if (key.isBlank()) emptyList() else PixelApi.recentGenerations(key, 100)
        // Cleared on both paths, after items is assigned, so the list or empty state replaces the
        // spinner.
        loading = false
    }
    Box(Modifier.fillMaxSize().background(ink)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 56.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "back",
                    modifier = Modifier.padding(8.dp).clickable(onClick = onBack),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "My Gallery",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            when {
                // Branch order matters: the list is still empty while loading, so checking loading
                // first keeps the empty-state message from showing before the fetch finishes.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent)
                }
                items.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.History,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Nothing here yet.",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Everything you generate with Lensora appears here.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Every generation gets a row, but only openable rows attach the click that
                    // stores it in viewing.
                    items(items) { g ->
                        RecentRow(g, onTap = { viewing = it })
                    }
                    // Trailing spacer after the last row, so the final item is not flush with the
                    // bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
    // Viewer for the selected generation
    viewing?.let { g ->
        RecentViewerDialog(g) { viewing = null }
    }
}

@Composable
internal fun RecentRow(g: PixelApi.RecentGen, onTap: (PixelApi.RecentGen) -> Unit) {
    // A row can be opened only when both conditions hold; for example, a result with an output URL
    // but expired set to true gets no click handler and shows the EXPIRED tile instead of a
    // thumbnail.
    val openable = g.outputUrl != null && !g.expired
    // A plain Modifier adds nothing when chained with then, so a row that cannot be opened keeps
    // the same layout without a click handler.
    val tap = if (openable) Modifier.clickable { onTap(g) } else Modifier
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .then(tap)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Thumbnail, or an "EXPIRED" tile when the output is no longer available
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (openable) {
                AsyncImage(
                    model = g.outputUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    "EXPIRED",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to the type when the model name is blank, so the title line is not empty.
            Text(
                g.model.ifBlank { g.type },
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The prompt is cut to its first 80 characters; a null prompt shows the type instead.
            Text(
                g.prompt?.take(80) ?: g.type,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 2,
            )
            // The first 16 characters of an ISO timestamp are the date plus hours and minutes, so
            // "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM".
            Text(
                g.createdAtIso.take(16).replace('T', ' '),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun RecentViewerDialog(g: PixelApi.RecentGen, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed on generationId, so opening a different generation starts with no bitmap and no
    // failure flag instead of reusing the previous one.
    var bmp by remember(g.generationId) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(g.generationId) { mutableStateOf(false) }
    // The query string is dropped and the text lowercased before the extension check, so
    // "clip.MP4?sig=x" counts as video. "auto-reel" is searched in the raw URL and "_vfx" in the
    // stripped, lowercased one. A null URL becomes an empty string and counts as an image.
    val isVideo = remember(g.generationId) {
        val u = (g.outputUrl ?: "").substringBefore('?').lowercase()
        u.endsWith(".mp4") || u.endsWith(".webm") || u.endsWith(".mov") ||
            (g.outputUrl ?: "").contains("auto-reel") || u.contains("_vfx")
    }
    // Runs once per generationId; videos are not downloaded because the AndroidView below plays
    // them, and a null URL stops before any download.
    LaunchedEffect(g.generationId) {
        if (isVideo) return@LaunchedEffect
        val url = g.outputUrl ?: return@LaunchedEffect
        try {
            // Only the download runs on the IO dispatcher; decoding and the state writes happen
            // back on the effect's own context.
            val bytes = withContext(Dispatchers.IO) { downloadBytes(url) }
            // decodeByteArray returns null for bytes it cannot decode, and the next line treats
            // that as a failure just like a thrown exception.
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp == null) failed = true
        } catch (_: Throwable) { failed = true }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Column {
                Text(g.model.ifBlank { g.type }, fontWeight = FontWeight.Bold)
                ContentReportButton("history", g.generationId, g.outputUrl)
            }
        },
        text = {
            Column {
                g.prompt?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 4)
                    Spacer(Modifier.height(8.dp))
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp, max = 380.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // Video is checked first, so the bitmap state never matters for videos. failed
                    // comes before the null-bitmap check because a failed load also leaves bmp
                    // null, and would otherwise show the spinner instead of the error text.
                    when {
                        isVideo -> AndroidView(
                            factory = VideoViewFactory(g),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 380.dp),
                        )
                        // Shown both when the download or decode throws and when the bytes decode
                        // to no bitmap.
                        failed -> Text("Could not load this result.", color = hot, fontSize = 13.sp)
                        bmp == null -> CircularProgressIndicator(color = accent)
                        else -> Image(
                            bitmap = bmp!!.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { RecentViewerOpenOrSave(isVideo, scope, ctx, g, mutableStateOf(bmp))() },
                enabled = isVideo || bmp != null,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}
