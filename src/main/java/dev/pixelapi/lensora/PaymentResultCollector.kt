package dev.pixelapi.lensora

import android.content.Context

import androidx.navigation.NavHostController

/** Show a toast + return to home when a payment deep link reports success. */
internal class PaymentResultCollector(
    private val ctx: Context,
    private val nav: NavHostController,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(status: String) {
        try {
            // Any status other than "success" is ignored, but the replay cache is still cleared.
            if (status == "success") {
                android.widget.Toast.makeText(ctx, "Payment successful — credits added!", android.widget.Toast.LENGTH_LONG).show()
                // popUpTo(0) clears the back stack so back cannot reopen the payment flow.
                nav.navigate("home") { popUpTo(0) }
            }
        } catch (_: Throwable) {
            // Swallow navigation errors.
        } finally {
            // Cleared even after errors so a new collector never replays this status.
            dev.pixelapi.lensora.network.PaymentDeepLinkBus.resetReplayCache()
        }
    }
}
