package dev.pixelapi.lensora.ui.screens

import android.content.Context
import dev.pixelapi.lensora.network.UserStore

// Clears the stored user data, then hands control back to the caller.
suspend fun clearUserAndSignOut(ctx: Context, onSignedOut: () -> Unit) {
    // The data is cleared before onSignedOut runs, so the next screen never sees stale user data.
    UserStore.clear(ctx)
    onSignedOut()
}
