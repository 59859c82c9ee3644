package dev.pixelapi.lensora

import android.content.Context

import androidx.navigation.NavHostController

/**
 * Persist the API key from an OAuth deep link, then navigate to home once the
 * NavHost is ready. Failures are reported to telemetry.
 */
internal class DeepLinkAuthCollector(
    private val ctx: Context,
    private val nav: NavHostController,
) : kotlinx.coroutines.flow.FlowCollector<dev.pixelapi.lensora.network.DeepLinkAuth> {
    override suspend fun emit(auth: dev.pixelapi.lensora.network.DeepLinkAuth) {
        try {
            // The key is stored before any navigation, so a NavHost that never becomes ready still
            // leaves the user signed in.
            dev.pixelapi.lensora.network.UserStore.setApiKey(ctx, auth.apiKey, auth.email)
            // Wait briefly for the NavHost graph to be initialized before navigating.
            run {
                var i = 0
                // Polls every 100 ms up to 100 times, about 10 seconds, then navigates anyway; a
                // still-missing graph then throws into the catch below.
                while (nav.currentDestination == null && i < 100) {
                    kotlinx.coroutines.delay(100)
                    i++
                }
            }
            // popUpTo(0) clears the whole back stack, so back cannot return to the sign-in flow.
            nav.navigate("home") { popUpTo(0) }
        } catch (e: Throwable) {
            dev.pixelapi.lensora.network.Telemetry.post(ctx, "auth_step",
                message = "deeplink_persist_failed: ${e.javaClass.simpleName} ${e.message?.take(160)}")
        } finally {
            // Runs on success and failure alike, so a replayed event cannot persist and navigate a
            // second time.
            dev.pixelapi.lensora.network.OAuthDeepLinkBus.resetReplayCache()
        }
    }
}
