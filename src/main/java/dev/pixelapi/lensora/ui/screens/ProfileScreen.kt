package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import kotlinx.coroutines.launch

/** The signed-in account from /v1/account, or a sign-in offer when no key is stored. */
@Composable
fun ProfileScreen(
    onOpenCreate: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenFlagged: () -> Unit,
    onSignInClick: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while the stored key is being read.
    var signedIn by remember { mutableStateOf<Boolean?>(null) }
    var account by remember { mutableStateOf<PixelApi.Account?>(null) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val key = UserStore.apiKey(ctx)
        signedIn = key.isNotBlank()
        if (key.isNotBlank()) account = PixelApi.account(key)
        loaded = true
    }
    Column(
        Modifier.fillMaxSize().background(ink).padding(start = 20.dp, top = 56.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Profile", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        val a = account
        when {
            signedIn == false -> {
                Text("You're not signed in.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = onSignInClick, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
            }
            !loaded -> CircularProgressIndicator(color = accent)
            else -> {
                if (a == null) Text("Couldn't load your account.", color = hot, fontSize = 13.sp)
                else {
                    Text(a.email, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Plan: ${a.plan}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Credits: ${fmtCredits(a.credits)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (a.inTrial) Text("Trial: ${fmtCredits(a.trialCreditsLeft)} credits left", color = accent)
                }
                Button(onClick = onOpenCreate, modifier = Modifier.fillMaxWidth()) { Text("Create") }
                OutlinedButton(onClick = onOpenLibrary, modifier = Modifier.fillMaxWidth()) { Text("My Gallery") }
                OutlinedButton(
                    onClick = { scope.launch { clearUserAndSignOut(ctx, onSignedOut) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign out") }
            }
        }
    }
}

