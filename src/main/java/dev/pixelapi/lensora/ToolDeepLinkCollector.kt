package dev.pixelapi.lensora

import androidx.navigation.NavHostController

/** Open the tool screen for a tool requested by a deep link. */
internal class ToolDeepLinkCollector(
    private val nav: NavHostController,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(tool: String) {
        try {
            var i = 0
            // Waits up to about 10 seconds for home, so the tool screen sits above it.
            while (nav.currentDestination?.route != "home" && i < 100) {
                kotlinx.coroutines.delay(100)
                i++
            }
            // The tool name is inserted into the route unescaped.
            nav.navigate("tool/$tool")
        } catch (_: Throwable) {
            // no-op
        } finally {
            // Always cleared, so a failed navigation is not retried by replay.
            dev.pixelapi.lensora.network.ToolDeepLinkBus.resetReplayCache()
        }
    }
}
