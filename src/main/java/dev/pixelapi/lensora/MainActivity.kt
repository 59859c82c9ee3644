package dev.pixelapi.lensora

import android.content.Context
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
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dev.pixelapi.lensora.network.AgeSignals
import dev.pixelapi.lensora.network.NativeSignInBus
import dev.pixelapi.lensora.network.OAuthDeepLinkBus
import dev.pixelapi.lensora.network.PaymentDeepLinkBus
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.ResultDeepLinkBus
import dev.pixelapi.lensora.network.ToolDeepLinkBus
import dev.pixelapi.lensora.network.UserStore
import kotlinx.coroutines.runBlocking

@Composable
fun LensoraApp() {
    val nav = rememberNavController()

    val ctx = LocalContext.current

    var initialized by remember { mutableStateOf(false) }
    var startDest by remember { mutableStateOf("splash") }

    // The result of isSignedIn is discarded and startDest is always "splash"; the flag only gates
    // the first composition of NavHost.
    LaunchedEffect(Unit) {
        UserStore.isSignedIn(ctx)
        startDest = "splash"
        initialized = true
    }

    LaunchedEffect(Unit) {
        AgeSignals.resolve(ctx)
    }

    LaunchedEffect(Unit) {
        OAuthDeepLinkBus.events.collect { evt ->
            if (evt.signedIn) {
                ContextStore.setLoggedIn(ctx, true)
            }
            // Every OAuth event routes to the sync splash, whether or not sign-in succeeded.
            nav.navigate(Routes.SYNC_SPLASH) { launchSingleTop = true }
        }
    }
    LaunchedEffect(Unit) {
        PaymentDeepLinkBus.events.collect { done ->
            if (done.isNotBlank() && !UserStore.isSignedIn(ctx)) {
                nav.navigate(Routes.SIGN_UP) { launchSingleTop = true }
            }
        }
    }
    LaunchedEffect(Unit) {
        ResultDeepLinkBus.events.collect { jobId ->
            nav.navigate(Routes.live(jobId)) { launchSingleTop = true }
        }
    }
    LaunchedEffect(Unit) {
        // Without launchSingleTop, repeated sign-in requests stack several sign-in screens.
        NativeSignInBus.openRequests.collect { nav.navigate(Routes.SIGN_IN) }
    }
    LaunchedEffect(Unit) {
        ToolDeepLinkBus.events.collect { route ->
            nav.navigate(route) { launchSingleTop = true }
        }
    }

    // Nothing is shown until the start destination has been resolved.
    if (!initialized) return
    Surface(modifier = Modifier.fillMaxSize()) {
        // NavHost reads startDestination once, so changing startDest after it is first shown would
        // not move the user.
        NavHost(navController = nav, startDestination = startDest, builder = LensoraNavGraph(nav, ctx))
    }
}

// Blocks the calling thread while the stored API key is checked; a key the server rejects is cleared.
private fun runCheckSignedIn(ctx: Context): Boolean = runBlocking {
    val key = UserStore.apiKey(ctx)
    if (key.isBlank()) return@runBlocking false
    // A key is cleared only when the server explicitly rejects it, so an unreachable or failing
    // server leaves the stored key in place.
    val rejected = PixelApi.isApiKeyExplicitlyRejected(key)
    if (rejected) UserStore.clear(ctx)
    !rejected
}
