/*
 * Entry activity that binds the API client to its context, records the app version, sets up crash
 * and exit telemetry, and hands incoming VIEW links to per-kind event buses before showing the
 * Compose UI. Links arrive through onCreate for the launching intent and through onNewIntent for
 * later ones, and both take the same handleLink path. LensoraApp starts one coroutine per bus so
 * that each link kind drives navigation, and holds back the NavHost until its setup effect has
 * finished. runCheckSignedIn checks the stored key synchronously and clears it when the server
 * rejects it.
 */
package dev.pixelapi.lensora

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dev.pixelapi.lensora.network.AgeSignals
import dev.pixelapi.lensora.network.BuildIns
import dev.pixelapi.lensora.network.DeepLinkAuth
import dev.pixelapi.lensora.network.NativeSignInBus
import dev.pixelapi.lensora.network.OAuthDeepLinkBus
import dev.pixelapi.lensora.network.PaymentDeepLinkBus
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.ResultDeepLinkBus
import dev.pixelapi.lensora.network.Telemetry
import dev.pixelapi.lensora.network.ToolDeepLinkBus
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.network.extractDeepLinkApiKey
import dev.pixelapi.lensora.ui.theme.LensoraTheme
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PixelApi.bindContext(this)
        val info = packageManager.getPackageInfo(packageName, 0)
        // toInt keeps only the low 32 bits of the long version code, so any major version part is
        // dropped.
        BuildIns.APP_VERSION_CODE = PackageInfoCompat.getLongVersionCode(info).toInt()
        BuildIns.APP_VERSION_NAME = info.versionName ?: "?"
        Telemetry.installCrashHandler(this)
        Telemetry.reportPreviousProcessExit(this)
        Telemetry.reportAbandonedSignIn(this)
        // The launching intent is routed before setContent, so the collectors in LensoraApp are
        // not yet running when these emits happen.
        handleLink(intent)
        setContent { LensoraTheme { LensoraApp() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links delivered to an already running instance take the same routing as the launching
        // one.
        handleLink(intent)
    }

    /**
     * Hands a VIEW link to its bus: lensora://auth?api_key=…&email=… (OAuth return),
     * lensora://payment?status=… (payment return), lensora://tool/<tool id>, lensora://result/<work id>.
     */
    private fun handleLink(intent: Intent?) {
        // Intents that are not VIEW, or that carry no data URI, stop here.
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        when (uri.host) {
            "auth" -> runCatching { extractDeepLinkApiKey(uri.encodedQuery) }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
                // A link carries only the key (and maybe the email): no profile fields, zero credits.
                OAuthDeepLinkBus.emit(DeepLinkAuth(it, uri.getQueryParameter("email").orEmpty(), 0.0, "", false))
            }
            "payment" -> PaymentDeepLinkBus.emit(uri.getQueryParameter("status").orEmpty())
            "tool" -> uri.lastPathSegment?.let { ToolDeepLinkBus.emit(it) }
            "result" -> uri.lastPathSegment?.let { ResultDeepLinkBus.emit(it) }
        }
    }
}

@Composable
fun LensoraApp() {
    val nav = rememberNavController()

    val ctx = LocalContext.current

    var initialized by remember { mutableStateOf(false) }
    var startDest by remember { mutableStateOf("splash") }

    // The result of isSignedIn is not used; initialized flips only after that call returns, and
    // the start destination stays "splash".
    LaunchedEffect(Unit) {
        UserStore.isSignedIn(ctx)
        startDest = "splash"
        initialized = true
    }

    LaunchedEffect(Unit) {
        AgeSignals.resolve(ctx)
    }

    // collect suspends for as long as its flow runs, so each bus needs its own LaunchedEffect
    // coroutine, which is cancelled when LensoraApp leaves composition.
    LaunchedEffect(Unit) {
        OAuthDeepLinkBus.events.collect(DeepLinkAuthCollector(ctx, nav))
    }
    LaunchedEffect(Unit) {
        PaymentDeepLinkBus.events.collect(PaymentResultCollector(ctx, nav))
    }
    LaunchedEffect(Unit) {
        ResultDeepLinkBus.events.collect(RecentsNavCollector(nav))
    }
    LaunchedEffect(Unit) {
        NativeSignInBus.openRequests.collect(SignInRequiredCollector(nav))
    }
    LaunchedEffect(Unit) {
        ToolDeepLinkBus.events.collect(ToolDeepLinkCollector(nav))
    }

    // Nothing is shown until the start destination has been resolved.
    if (!initialized) return
    Surface(modifier = Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = startDest, builder = LensoraNavGraph(nav, ctx))
    }
}

// Blocks the calling thread while the stored API key is checked; a key the server rejects is cleared.
internal fun runCheckSignedIn(ctx: Context): Boolean = runBlocking {
    val key = UserStore.apiKey(ctx)
    // A blank key returns false without any network call.
    if (key.isBlank()) return@runBlocking false
    val rejected = PixelApi.isApiKeyExplicitlyRejected(key)
    // Only a true result from the rejection check clears the stored key and reports signed out.
    if (rejected) UserStore.clear(ctx)
    !rejected
}
