/*
 * Registers every navigation destination of the app on a NavGraphBuilder, mapping route strings to
 * composables; most routes delegate to helper functions that are invoked immediately with the
 * composable's receiver scope and back stack entry. The "tool/{id}" route applies gates in a fixed
 * order: sign-in check, age restriction, first-run intro, then dedicated studio screens chosen by
 * id, and finally the generic tool flow for ids found in allTools. Each gate ends the composable
 * early, so a later screen renders only after every earlier gate has passed. Gate state is keyed
 * on the tool id, so it starts over when the id changes.
 */
package dev.pixelapi.lensora

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import dev.pixelapi.lensora.intro.introFor
import dev.pixelapi.lensora.network.AgeSignals
import dev.pixelapi.lensora.tools.allTools
import dev.pixelapi.lensora.ui.screens.AgeRestrictedScreen
import dev.pixelapi.lensora.ui.screens.SettingsScreen
import dev.pixelapi.lensora.ui.screens.SignInScreen
import dev.pixelapi.lensora.ui.screens.ToolFlowScreen
import dev.pixelapi.lensora.ui.screens.ToolIntroScreen
import dev.pixelapi.lensora.ui.screens.VfxComposeScreen
import dev.pixelapi.lensora.ui.screens.VfxVideoScreen
import dev.pixelapi.lensora.ui.screens.WeddingStudioScreen

/**
 * Implements Function1 so an instance can be passed where a NavGraphBuilder builder lambda is
 * expected; nav and ctx are captured by every route below.
 */
internal class LensoraNavGraph(
    private val nav: NavHostController,
    private val ctx: Context
) : Function1<NavGraphBuilder, Unit> {
    override fun invoke(builder: NavGraphBuilder) {
        // ---- Splash ----
        builder.composable("splash") {
            // The helper returns a function, which is called at once with the receiver scope
            // (this) and the NavBackStackEntry (it); the routes below follow the same pattern.
            splashRouteContent(nav)(this, it)
        }
        builder.composable("signin_required") {
            SignInFallbackRoute(nav)(this, it)
        }
        // ---- Home ----
        builder.composable("home") {
            HomeRoute(nav)(this, it)
        }
        // ---- Profile ----
        builder.composable("profile") {
            ProfileRouteContent(nav)(this, it)
        }
        // ---- Recents ----
        builder.composable("recents") {
            RecentGenerationsRouteContent(nav)(this, it)
        }
        // ---- Local Studio ----
        builder.composable("localstudio") {
            LocalStudioRouteContent(ctx, nav)(this, it)
        }
        // ---- All tools ----
        builder.composable("alltools") {
            AllToolsRouteContent(nav)(this, it)
        }
        // ---- Tool flow ----
        builder.composable("tool/{id}") { entry ->
            val toolId = entry.arguments?.getString("id") ?: ""
            // Auth gate: any tool route requires a signed-in user. If the user
            // is not signed in, show the SignInScreen inline rather than
            // redirecting away. Null means the check is still running.
            val signedIn = remember(toolId) { mutableStateOf<Boolean?>(null) }
            // Keyed only on toolId, so the check runs once per tool id and not again on
            // recomposition.
            LaunchedEffect(toolId) { signedIn.value = runCheckSignedIn(ctx) }
            val isSignedIn = signedIn.value
            // Three states: null renders nothing, false shows sign-in in place of the tool, and
            // true falls through to the next gate.
            if (isSignedIn != true) {
                if (isSignedIn == false) {
                    // Back pops the tool route itself; a successful sign-in sets the state to
                    // true, which recomposes past this gate without repeating the check.
                    SignInScreen({
                        nav.popBackStack()
                    }, {
                        // Signed in: show the tool in place.
                        signedIn.value = true
                    }, false)
                }
                return@composable
            }
            // Age gate: block tools when age signals say so.
            if (AgeSignals.toolsBlocked()) {
                // The block is read during composition. With nothing to pop, back navigates to
                // home instead.
                AgeRestrictedScreen(onBack = {
                    if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.navigate("home") {
                        // A non-inclusive popUpTo keeps an existing home entry and clears
                        // everything above it, so home does not stack up; the other back handlers
                        // below reuse this fallback.
                        popUpTo("home") { inclusive = false }
                    }
                })
                return@composable
            }
            // Tool intro (first run). Nothing is shown until the persisted
            // "seen" flag has been read.
            val introChecked = remember(toolId) { mutableStateOf(false) }
            val showIntro = remember(toolId) { mutableStateOf(false) }
            // Null for tools that have no intro, in which case showIntro is ignored and the tool
            // opens directly.
            val intro = remember(toolId) { introFor(toolId) }
            // resolveIntro receives both state holders, and the gate on the next line keeps the
            // screen empty until introChecked becomes true.
            LaunchedEffect(toolId) { resolveIntro(ctx, toolId, intro, showIntro, introChecked) }
            if (!introChecked.value) return@composable
            if (showIntro.value && intro != null) {
                // Done and skip both just clear showIntro, so either one moves on to the tool on
                // the next recomposition.
                ToolIntroScreen(def = intro, onDone = { showIntro.value = false }, onSkip = {
                    showIntro.value = false
                })
                return@composable
            }
            // Dedicated studios with custom UI (not the generic ToolFlowScreen).
            when (toolId) {
                "wedding-batch-studio" -> {
                    // These ids are matched before the allTools lookup, so they render even when
                    // allTools has no entry for them.
                    WeddingStudioScreen(onBack = {
                        if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.navigate("home") {
                            popUpTo("home") { inclusive = false }
                        }
                    }, onRequestSupport = {
                        nav.navigate("support")
                    })
                    return@composable
                }
                "vfx-compose" -> {
                    VfxComposeScreen(onBack = {
                        if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.navigate("home") {
                            popUpTo("home") { inclusive = false }
                        }
                    }, onPaywallRequested = {
                        nav.navigate("paywall")
                    })
                    return@composable
                }
                "vfx-edit-shot" -> {
                    VfxVideoScreen(onBack = {
                        if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.navigate("home") {
                            popUpTo("home") { inclusive = false }
                        }
                    }, onPaywallRequested = {
                        nav.navigate("paywall")
                    })
                    return@composable
                }
            }
            // Resolve a tool def by id. If the tool isn't found, leave the route.
            val tool = allTools().firstOrNull { it.id == toolId }
            if (tool == null) {
                // Popping from a LaunchedEffect makes it a one-time side effect instead of a call
                // repeated on every recomposition.
                LaunchedEffect(toolId) { nav.popBackStack() }
                return@composable
            }
            // onOpenHome always navigates to home rather than popping, and onPublished navigates
            // to whatever route string the tool screen supplies.
            ToolFlowScreen(tool = tool, onBack = {
                if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.navigate("home") {
                    popUpTo("home") { inclusive = false }
                }
            }, onPaywallRequested = {
                nav.navigate("paywall")
            }, onOpenSettings = {
                nav.navigate("settings")
            }, onOpenHome = {
                nav.navigate(route = "home") {
                    popUpTo("home") { inclusive = false }
                }
            }, onPublished = { destUri ->
                nav.navigate(destUri)
            })
        }
        // ---- Settings ----
        builder.composable("settings") {
            // Unlike the tool route, back here pops unconditionally with no home fallback.
            SettingsScreen(onBack = {
                nav.popBackStack()
            }, onOpenSupport = { nav.navigate("support") })
        }
        // ---- Support ----
        builder.composable("support") {
            supportChatRouteContent(nav)(this, it)
        }
        // ---- Paywall ----
        builder.composable("paywall") {
            // Reached from the onPaywallRequested callbacks of the tool and VFX screens.
            PaywallRoute(nav)(this, it)
        }
        // ---- Sign In ----
        builder.composable("signin") {
            // A separate route from "signin_required"; the tool route does not navigate here but
            // shows SignInScreen in place.
            SignInRoute(nav)(this, it)
        }
    }
}
