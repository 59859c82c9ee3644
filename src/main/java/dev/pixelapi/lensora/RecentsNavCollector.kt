package dev.pixelapi.lensora

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

internal class RecentsNavCollector(
    private val nav: NavHostController
) : FlowCollector<String> {

    /**
     * The emitted value is ignored; every emission opens recents.
     */
    override suspend fun emit(value: String) {
        try {
            var i = 0
            // Waits up to about 10 seconds for the NavHost graph, so a link replayed at start cannot
            // navigate before it exists.
            while (nav.currentDestination == null && i < 100) {
                kotlinx.coroutines.delay(100)
                i++
            }
            nav.navigate("recents")
        } catch (_: Throwable) {
            // no-op
        } finally {
            // Always cleared, so a later start or collector never replays this link.
            dev.pixelapi.lensora.network.ResultDeepLinkBus.resetReplayCache()
        }
    }
}
