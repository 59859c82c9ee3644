package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/**
 * Show the "Sign in" required screen. Waits for the home destination so the
 * new destination lands on top of it.
 */
internal class SignInRequiredCollector(
    private val nav: NavHostController,
) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            var i = 0
            // Gives up after about 10 seconds (100 × 100 ms) and navigates anyway.
            while (nav.currentDestination?.route != "home" && i < 100) {
                kotlinx.coroutines.delay(100)
                i++
            }
            // Pushed on top of home, so back returns there; a screen already on top is reused.
            nav.navigate("signin_required") { launchSingleTop = true }
        } catch (_: Throwable) {
            // no-op
        } finally {
            // Cleared whether navigation succeeded or not, preventing a replay.
            dev.pixelapi.lensora.network.NativeSignInBus.resetOpenReplayCache()
        }
    }
}
