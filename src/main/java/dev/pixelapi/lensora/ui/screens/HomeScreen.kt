/*
 * Builds the home screen as one scrolling list: an optional update banner, the top bar, the pitch,
 * a recent-results strip, a search field, and then either the search results or the default tool
 * sections. Three effects keyed on Unit run once each time HomeScreen enters composition. They
 * fill the update, isPro and recentItems state, and the list recomposes as each one lands, so
 * those sections can appear a moment after the first frame. ToolSearchBar only reports keystrokes.
 * HomeScreen keeps the query, and its trimmed value decides which branch the list builds. All
 * navigation leaves through the callback parameters.
 */
package dev.pixelapi.lensora.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.network.AppUpdateInfo
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.HERO_TOOLS
import dev.pixelapi.lensora.tools.allTools
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import dev.pixelapi.lensora.ui.theme.violet

/**
 * Entry composable for the home screen. onLocalStudio and onGallery default to empty lambdas, so a
 * caller that omits them gets cards and buttons that respond to taps but do nothing.
 */
@Composable
fun HomeScreen(
    onTool: (String) -> Unit,
    onAllTools: () -> Unit,
    onLocalStudio: () -> Unit = {},
    onPro: () -> Unit,
    onProfile: () -> Unit,
    onGallery: () -> Unit = {},
) {
    // Read here during composition because the effects below run as coroutines and cannot read
    // composition locals themselves; they use this captured context to fetch the stored API key.
    val context = LocalContext.current
    // Whether the user is on Pro: hides the Go Pro banner and shows the PRO
    // badge in the top bar.
    var isPro by remember { mutableStateOf(false) }
    // Non-null when the backend reports a newer app version; shown as an
    // "Update available" banner.
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Keyed on Unit, so it runs once per entry into composition rather than on every
    // recomposition. update is reset to null unless a non-null response also has updateAvailable
    // set, so a reply saying no update is needed also leaves the banner out.
    LaunchedEffect(Unit) {
        val info = PixelApi.appVersion()
        update = if (info != null && info.updateAvailable) info else null
    }
    // Check the entitlement first, then fall back to the account's plan status.
    LaunchedEffect(Unit) {
        // A blank key ends the effect at once, leaving isPro false, so the Pro banner shows and
        // the PRO badge stays hidden.
        val key = UserStore.apiKey(context)
        if (key.isBlank()) return@LaunchedEffect
        // A true entitlement sets Pro and returns, so the account call is made only when the
        // entitlement check says no.
        if (PixelApi.entitlement(key)) { isPro = true; return@LaunchedEffect }
        // Comparing with true turns a null account or a null planActive into false rather than an
        // error, so only a definite active plan grants Pro.
        isPro = PixelApi.account(key)?.planActive == true
    }

    // Load recent generations to show a small preview strip on the home
    // screen. Only runs when an API key is stored.
    var recentItems by remember { mutableStateOf<List<PixelApi.RecentGen>>(emptyList()) }
    // Runs in its own coroutine alongside the Pro check, so either may finish first; nothing here
    // depends on their order.
    LaunchedEffect(Unit) {
        val key = UserStore.apiKey(context)
        if (key.isNotBlank()) {
            // Twenty are fetched, but the strip keeps at most 10 after dropping expired and
            // output-less entries. For example, 20 fetched with 6 expired still fills all 10
            // slots.
            recentItems = PixelApi.recentGenerations(key, limit = 20)
        }
    }

    // Tool-search state. When non-blank, the tool sections collapse and the
    // results list takes over. Uses a case-insensitive substring match on
    // title + tagline.
    var query by remember { mutableStateOf("") }
    // Trimming makes a whitespace-only query count as blank, so the default sections stay visible.
    // A query of " blur " is matched as "blur".
    val q = query.trim()
    // Keyed on the trimmed text, so the filter reruns only when q changes. Adding a trailing space
    // or an unrelated recomposition reuses the previous list.
    val results = remember(q) {
        if (q.isBlank()) emptyList()
        else allTools().filter {
            it.title.contains(q, ignoreCase = true) ||
                it.tagline.contains(q, ignoreCase = true)
        }
    }

    // The Box paints the ink background across the whole screen, so areas the list does not cover
    // still show that colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ink),
    ) {
    // The content padding insets every item from the screen edges, and spacedBy puts a fixed 16dp
    // between consecutive items, spacer items included.
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 56.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Update banner (only rendered when the backend reports a newer
        // version). Above the top bar so it's the first thing seen.
        update?.let { info ->
            item { UpdateBanner(info) { openPlayStore(context) } }
        }
        // isPro starts false, so the PRO badge appears only after the Pro effect sets it.
        item { TopBar(onProfile = onProfile, isPro = isPro, onGallery = onGallery) }
        item { HeroPitch() }

        // Recent results preview — only when there is at least one recent
        // generation. Tappable to open the full Gallery.
        if (recentItems.isNotEmpty()) {
            item {
                RecentResultsStrip(
                    items = recentItems,
                    onGallery = onGallery,
                )
            }
            // Added only inside the non-empty branch, so this gap disappears along with the strip.
            item { RecentStripGap() }
        }

        item { SearchBarGap() }

        // --- Tool search ----------------------------------------------
        // Filter-as-you-type search over every tool in `allTools()`.
        item {
            ToolSearchBar(query = query, onQueryChange = { query = it })
        }

        // Search mode. It builds the result rows and then returns early, replacing every section
        // below it.
        if (q.isNotBlank()) {
            // Search mode — show only matching tools. Empty state gets its
            // own message.
            item {
                // Pluralises by count. A size of 1 gives "1 result for "blur"", while 0 or 3 gives
                // "0 results…" or "3 results…".
                Text(
                    text = "${results.size} result${if (results.size == 1) "" else "s"} for \"$q\"",
                    modifier = Modifier.padding(start = 4.dp),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (results.isEmpty()) {
                item {
                    Text(
                        text = "Nothing matches. Try a different word like \"filter\", \"blur\", or \"animate\".",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 20.dp, horizontal = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            }
            // Rows are built by index from the remembered list, in the order allTools() returned
            // them.
            items(results.size) { i -> ToolRow(results[i], onTool = onTool) }
            // Trailing space after the last result, added before the return so it is part of the
            // search layout.
            item { Spacer(Modifier.height(80.dp)) }
            // Leaves the LazyColumn builder lambda, not HomeScreen. It stops the Pro banner, hero
            // tools and cards from being added while a query is active.
            return@LazyColumn
        }

        // Pro users never see this banner. Everyone else sees it until a Pro check completes and
        // sets isPro.
        if (!isPro) item { ProBanner(onPro) }
        item {
            Text(
                text = "Start here",
                modifier = Modifier.padding(start = 4.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
            )
        }
        // The curated hero tools use the same ToolRow and onTool callback as search results, so
        // tapping either opens the tool the same way.
        items(HERO_TOOLS.size) { i -> ToolRow(HERO_TOOLS[i], onTool = onTool) }
        item {
            // Entry card for the offline studio.
            LocalStudioHeroCard(onClick = onLocalStudio)
        }
        item {
            // Entry to the full tool list.
            AllToolsCard(onClick = onAllTools)
        }
        item { Spacer(Modifier.height(4.dp)) }
        item { Disclaimer() }
    }
    } // Box
}

/**
 * Filter-as-you-type search box. Matching against `allTools()` is done in
 * HomeScreen.
 */
@Composable
internal fun ToolSearchBar(query: String, onQueryChange: (String) -> Unit) {
    // Stateless field: it shows whatever query the caller holds and forwards each raw edit,
    // untrimmed, to onQueryChange. singleLine keeps the search on one line.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(
                text = "Search tools — \"filter\", \"blur\", \"animate\"",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accent,
            unfocusedBorderColor = Color(0x33FFFFFF),
            cursorColor = accent,
            focusedTextColor = MaterialTheme.colorScheme.onBackground,
            unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
            focusedContainerColor = Color(0xFF111B2E),
            unfocusedContainerColor = Color(0xFF111B2E),
        ),
    )
}

/**
 * Slim banner shown when the backend reports a newer app version. Tapping
 * it calls [onUpdate].
 */
@Composable
private fun UpdateBanner(info: AppUpdateInfo, onUpdate: () -> Unit) {
    // Clip comes before background and clickable so both the gradient and the touch ripple follow
    // the rounded corners. Padding comes last, so the padded area is also part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(accent, violet)))
            .clickable(onClick = onUpdate)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.Bolt, contentDescription = null, tint = Color.White)
        // The weighted column takes all the width the icon and pill leave, pushing the Update pill
        // to the end.
        Column(modifier = Modifier.weight(1f)) {
            // The version suffix is added only when latestName is non-blank. For example,
            // latestName "2.1" gives "Update available · v2.1", and a blank name gives just
            // "Update available".
            Text(
                text = "Update available" + if (info.latestName.isNotBlank()) " · v${info.latestName}" else "",
                fontSize = 14.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            // Falls back to a fixed line when the backend sends blank notes.
            Text(
                text = info.notes.ifBlank { "Tap to get the latest Lensora from the Play Store." },
                fontSize = 12.sp,
                color = Color(0xEEFFFFFF),
            )
        }
        // The pill has no click handler of its own; taps on it reach the banner row's onUpdate.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x33FFFFFF))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text("Update", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun TopBar(onProfile: () -> Unit, isPro: Boolean, onGallery: () -> Unit = {}) {
    // SpaceBetween pushes the brand group to the start and the two round buttons to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative logo square filled with a gradient of three theme colours.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brush.linearGradient(listOf(accent, violet, hot))),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "LENSORA",
                fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
            // The badge and its leading spacer are added only for Pro users, so the wordmark sits
            // alone otherwise.
            if (isPro) {
                Spacer(Modifier.width(8.dp))
                // "You're on Pro" badge.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFFC76E))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(
                        "PRO", fontSize = 9.sp, color = Color(0xFF03142A),
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        // Both round buttons use the same 36dp clipped, clickable box; they differ only in icon
        // and callback.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Gallery button — opens the user's generation history.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = onGallery),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.History, contentDescription = "Your results",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(10.dp))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = onProfile),
                contentAlignment = Alignment.Center,
            ) {
                // Passes null as the content description, unlike the gallery button above.
                Icon(Icons.Filled.AccountCircle, null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
internal fun HeroPitch() {
    // Static text only, with no state or callbacks. The explicit lineHeight keeps the two lines of
    // the 30sp headline close together.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "Make ordinary photos\nlook extraordinary.",
            fontSize = 30.sp,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Powered by AI. Studio-quality results at a fraction of the usual cost.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun ProBanner(onPro: () -> Unit) {
    // The whole card is one click target calling onPro. The "Try free" pill inside has no handler
    // of its own.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(listOf(
                    Color(0xFF291441),
                    Color(0xFF0F2240),
                ))
            )
            .clickable(onClick = onPro)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bolt, contentDescription = null,
                modifier = Modifier.size(28.dp), tint = Color(0xFFFFC76E))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Go Pro — unlock every tool",
                    fontSize = 14.sp, color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold)
                Text("Pro tools, 4K & priority — tap to get credits",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFFFC76E))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text("Try free", fontSize = 12.sp, color = Color(0xFF03142A),
                    fontWeight = FontWeight.Black)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Recent results preview on the home screen. Small square thumbnails in a
// horizontal LazyRow, each tappable to open the Gallery.
// ---------------------------------------------------------------------------
@Composable
internal fun RecentResultsStrip(
    items: List<PixelApi.RecentGen>,
    onGallery: () -> Unit,
) {
    // A header row with the title and a "See all" link, above a horizontally scrolling row of
    // thumbnails. Every tap target here calls the same onGallery.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Your recent results",
                modifier = Modifier.padding(start = 4.dp),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
            )
            // Clipped before clickable so the ripple behind the link is rounded.
            Text(
                text = "See all →",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onGallery)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            // No extra padding — parent column already brings the content in.
        ) {
            // Only unexpired items that have an output, at most 10.
            val visible = items.filter { it.outputUrl != null && !it.expired }.take(10)
            // Each thumbnail opens the gallery as a whole, not the particular generation it shows.
            items(visible.size) { i ->
                val g = visible[i]
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable(onClick = onGallery),
                ) {
                    // Coil loads the image from outputUrl, which the filter guarantees is non-null
                    // here. Crop scales it to fill the 96dp square and trims the overflow, and the
                    // generation's type serves as its accessibility label.
                    coil.compose.AsyncImage(
                        model = g.outputUrl,
                        contentDescription = g.type,
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
