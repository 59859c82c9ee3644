/*
 * Builds a support-chat address once from the stored key and shows it in an embedded WebView under
 * a top bar. A launched effect fills the url state, and the body stays empty until it is set. The
 * view factory then creates the WebView, loads the page and stores the view in webRef, which the
 * back handler uses to step through page history.
 */
package dev.pixelapi.lensora.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.ui.theme.ink
import java.net.URLEncoder

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportChatScreen(onBack: () -> Unit) {
    // Shows the web support chat in a WebView; the API key, when present, is
    // appended to the chat URL.
    val context = LocalContext.current
    // Null until the factory runs; while null, the back handler falls through to onBack.
    var webRef by remember { mutableStateOf<WebView?>(null) }
    var url by remember { mutableStateOf<String?>(null) }
    // The Unit key runs this once per entry into composition, so recompositions keep the same
    // timestamped URL.
    LaunchedEffect(Unit) {
        val key = UserStore.apiKey(context)
        // The millisecond timestamp gives each visit a distinct URL.
        val base = "https://chat-host.example/support-chat.html?t=${System.currentTimeMillis()}"
        // A blank key leaves the base URL as is; encoding turns characters such as '&' or '=' into
        // %26 or %3D so they cannot split off extra parameters.
        url = if (key.isNotBlank()) base + "&key=" + URLEncoder.encode(key, "UTF-8") else base
    }
    // Back navigates within the WebView's own history first; only exits when
    // there's nothing left to go back to.
    BackHandler {
        if (webRef?.canGoBack() == true) webRef?.goBack() else onBack()
    }
    // A local copy lets the null check smart-cast inside the lambdas, which the delegated property
    // does not allow.
    val u = url
    Scaffold(
        containerColor = ink,
        topBar = { TopAppBar(
            title = { androidx.compose.material3.Text("Support") },
            navigationIcon = { IconButton(onClick = onBack) { androidx.compose.material3.Text("←", color = androidx.compose.ui.graphics.Color.White) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F172A))
        ) }
    ) { pad ->
        if (u != null) AndroidView(
            modifier = Modifier.fillMaxSize().padding(pad),
            factory = { ctx -> WebView(ctx).apply {
                // The chat page relies on scripts and DOM storage, so both are enabled.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // A plain WebViewClient keeps link navigation inside this view.
                webViewClient = WebViewClient()
                webRef = this
                // The page loads only here, when the view is first created.
                loadUrl(u)
            } }
        )
    }
}
