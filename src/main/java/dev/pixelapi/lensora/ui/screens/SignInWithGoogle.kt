package dev.pixelapi.lensora.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import dev.pixelapi.lensora.network.BuildIns
import dev.pixelapi.lensora.network.NativeSignInBus
import dev.pixelapi.lensora.network.SignInResult

/**
 * Google sign-in through the browser: opens the service's Google sign-in page, which returns to the
 * app with the OAuth return link `lensora://auth?api_key=…` (MainActivity → OAuthDeepLinkBus).
 */
fun signInWithGoogle(activity: ComponentActivity) {
    val result = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${BuildIns.BASE_URL}/v1/auth/google/start")))
        SignInResult.PendingDeepLink
    } catch (_: ActivityNotFoundException) {
        SignInResult.Failed("Couldn't open the browser for Google sign-in.")
    }
    NativeSignInBus.inFlight.set(false)
    NativeSignInBus.emit(result)
}
