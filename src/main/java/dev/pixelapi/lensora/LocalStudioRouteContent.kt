/*
 * Gates the local studio on sign-in. It reads the stored state once, then shows either the studio
 * or a sign-in screen, and either one closes by popping the back stack.
 */
package dev.pixelapi.lensora

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.ui.screens.LocalStudioScreen
import dev.pixelapi.lensora.ui.screens.SignInScreen

internal class LocalStudioRouteContent(
    private val context: Context,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // null until the stored sign-in state has been read
        var signedIn by remember { mutableStateOf<Boolean?>(null) }
        // Keyed on Unit, the check runs once when this destination enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { signedIn = UserStore.isSignedIn(context) }
        when (signedIn) {
            true -> LocalStudioScreen(onClose = { nav.popBackStack() })
            // Finishing sign-in sets the local state to true, so the studio replaces the sign-in
            // screen in place without a new navigation.
            false -> SignInScreen(onBack = { nav.popBackStack() }, onDone = { signedIn = true }, false)
            null -> {}
        }
    }
}
