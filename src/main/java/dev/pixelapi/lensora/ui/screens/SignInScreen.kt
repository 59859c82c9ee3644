/*
 * Renders the sign-in screen, with sign-in through Google as the main path and a pasted API key as
 * the fallback. The Google button only starts a flow in the activity's lifecycle scope. The
 * outcome arrives later as SignInResult events from NativeSignInBus: a LaunchedEffect collects
 * them, and applySignInResult turns each one into status text, shows or hides the key field, and
 * clears the busy flag. The key path checks the key itself through PixelApiClient and stores it on
 * success. Both buttons are disabled while the shared busy flag is set, and only a successful path
 * calls onDone.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import dev.pixelapi.lensora.network.ApiKeyValidationResult
import dev.pixelapi.lensora.network.NativeSignInBus
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.SignInResult
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.network.normalizeApiKey
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import dev.pixelapi.lensora.ui.theme.violet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onDone is called both when a stored sign-in already exists and after either path succeeds.
 * onBack is reachable only through the back icon, which is hidden when requiredFirstRun is true.
 */
@Composable
fun SignInScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    requiredFirstRun: Boolean = false
) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the screen is hosted directly by a
    // ComponentActivity. The activity is needed for its lifecycleScope and is passed to
    // signInWithGoogle.
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Holds the message shown in the red panel. A null value hides the panel, and the Google
    // button and the key button both clear it before starting work.
    val status = remember { mutableStateOf<String?>(null) }
    // Starts from the shared inFlight flag, so a screen that is recomposed or re-entered while a
    // Google flow is still running shows the spinner right away instead of an enabled button.
    val busy = remember { mutableStateOf(NativeSignInBus.inFlight.get()) }
    val showKey = remember { mutableStateOf(false) }
    val keyField = remember { mutableStateOf("") }
    // Timestamp of the most recent Google-sign-in launch. Drives the
    // "already open in your browser" reentry guard.
    val oauthOpenedAtMs = remember { mutableStateOf(0L) }

    // Block system back during the required first-run sign-in.
    if (requiredFirstRun) {
        // An empty handler consumes the back press instead of passing it on. Because it is only
        // composed when requiredFirstRun is true, the normal back behaviour applies in every other
        // case.
        BackHandler { }
    }

    // Applies a sign-in event from NativeSignInBus to the screen state.
    fun applySignInResult(result: SignInResult) {
        // The when covers each SignInResult case shown here. After any of them, busy is cleared on
        // the last line, including after Ok has already called onDone.
        when (result) {
            SignInResult.PendingDeepLink -> {
                // Sign-in continues in the browser: show a hint and reveal
                // the API-key fallback.
                oauthOpenedAtMs.value = System.currentTimeMillis()
                status.value = "Finish sign-in in your browser. If it doesn't bring you back, use the API-key option below."
                showKey.value = true
            }
            is SignInResult.Ok -> onDone()
            // A cancel clears the message but leaves the key field as it was, so a fallback that
            // was already revealed stays visible.
            SignInResult.Cancelled -> status.value = null
            SignInResult.NoGoogleAccount -> {
                status.value = "No Google account on this device. Add one in Settings, or use the API-key option below."
                showKey.value = true
            }
            is SignInResult.Failed -> {
                status.value = result.message
                // Failures the user can recover from by falling back to
                // an API key.
                val m = result.message
                // The substring checks ignore case. For example, a message of "Sign-in failed:
                // timeout" matches the last check and reveals the key field, while a message with
                // none of these phrases is only displayed. A new failure wording stays hidden
                // behind the "Have an API key?" link unless it is added here.
                if (m.contains("didn't load", ignoreCase = true) ||
                    m.contains("Couldn't open", ignoreCase = true) ||
                    m.contains("did not return", ignoreCase = true) ||
                    m.contains("isn't available", ignoreCase = true) ||
                    m.contains("Sign-in failed", ignoreCase = true)
                ) {
                    showKey.value = true
                }
            }
        }
        busy.value = false
    }

    // If already signed in, move on right away; otherwise apply sign-in
    // events as they arrive.
    LaunchedEffect(Unit) {
        // This re-check covers a flow that started between the remember above and this effect
        // running.
        if (NativeSignInBus.inFlight.get()) {
            busy.value = true
        }
        // The stored sign-in is checked before the collect below, so an already signed-in user
        // leaves without any bus event being applied. The replay cache is reset first, then onDone
        // is called.
        if (UserStore.isSignedIn(context)) {
            NativeSignInBus.resetReplayCache()
            onDone()
            return@LaunchedEffect
        }

        // collect suspends for as long as the screen stays in composition, and leaving the screen
        // cancels it. Events that arrive while the screen is gone are not applied here.
        NativeSignInBus.events.collect { result ->
            applySignInResult(result)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(ink)) {
        // Required first-run: hide the back affordance.
        if (!requiredFirstRun) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "back",
                tint = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 56.dp)
                    .clickable(onClick = onBack))
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 96.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Welcome to Lensora",
                color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp,
                fontWeight = FontWeight.Black)
            Text("Sign in to start — free credits to try every tool. Top up anytime; same plans and rates as keyportal.example.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))

            // ── PRIMARY: Sign in with Google ──
            // Disabled while a flow is active so a burst of taps can't double-fire.
            // Tagged so automation can locate the button.
            Box(
                modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .testTag("google_sign_in")
                    .semantics { contentDescription = "google_sign_in" }
                    .clickable(enabled = !busy.value) {
                        // Reentry guard: if sign-in was launched in the
                        // last few seconds, don't launch it again.
                        val since = System.currentTimeMillis() - oauthOpenedAtMs.value
                        // oauthOpenedAtMs starts at 0, so the first tap always passes this check.
                        // After a PendingDeepLink event at 10,000 ms, a tap at 14,500 ms gives
                        // since = 4,500, which is under 6,000, so nothing is launched and the key
                        // option is shown instead.
                        if (since < 6000L) {
                            status.value =
                                "Sign-in is already open in your browser. If it didn't bring you back, use the API-key option below."
                            showKey.value = true
                            return@clickable
                        }
                        // compareAndSet claims the shared flag atomically, so two quick taps or
                        // another caller cannot both start a flow. The second one only gets the
                        // message.
                        if (!NativeSignInBus.inFlight.compareAndSet(false, true)) {
                            status.value = "Sign-in already in progress…"
                            return@clickable
                        }
                        busy.value = true
                        status.value = null
                        // This launches in the activity's lifecycleScope rather than the
                        // composition scope, so the call keeps running if this composable leaves
                        // composition. Its return value is not read; the outcome reaches the
                        // screen only through the bus events collected above.
                        activity.lifecycleScope.launch {
                            signInWithGoogle(activity)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The spinner replaces the label for as long as busy is set, whichever path set
                // it.
                if (busy.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp,
                        color = Color(0xFF03142A))
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(modifier = Modifier.size(20.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFF4285F4)), contentAlignment = Alignment.Center) {
                            Text("G", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
                        }
                        Text("Sign in with Google", color = Color(0xFF03142A),
                            fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            status.value?.let { msg ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x33FF3D60))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(msg, color = hot, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The update link appears only when the message contains this exact,
                    // case-sensitive phrase, unlike the failure checks, which ignore case.
                    if (msg.contains("Google Play services")) {
                        Text(
                            "Update Google Play services →",
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier.clickable {
                                uriHandler.openUri(
                                    "https://play.google.com/store/apps/details?id=com.google.android.gms",
                                )
                            },
                        )
                    }
                }
            }

            // The weighted spacer takes up the remaining height, which pushes the key fallback to
            // the bottom of the column.
            Spacer(Modifier.weight(1f))

            // ── SECONDARY (de-emphasized): API key fallback ───
            if (!showKey.value) {
                Text("Have an API key? Use it instead",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .clickable { showKey.value = true },
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    textDecoration = TextDecoration.Underline)
            } else {
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surface).padding(14.dp)) {
                    // The field shows the key masked and draws the placeholder only while it is
                    // empty. inner() must still be called after the placeholder so the editable
                    // text and cursor render.
                    BasicTextField(value = keyField.value, onValueChange = { keyField.value = it },
                        textStyle = androidx.compose.ui.text.TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(accent),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            Box { if (keyField.value.isEmpty()) Text("pxapi_…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp); inner() }
                        })
                }
                Box(modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(Color(0x336EE7FF))
                    .clickable { uriHandler.openUri("https://keyportal.example/app/") }
                    .padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Text("Get a free key (no card) →", color = accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Box(modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(accent, violet, hot)))
                    .clickable(enabled = !busy.value) {
                        val trimmed = normalizeApiKey(keyField.value)
                        // The key is normalized first, and its length is checked locally before
                        // any network call. A normalized key of 7 characters is rejected here, and
                        // one of 8 or more goes on to verifyKey.
                        if (trimmed.length < 8) { status.value = "That key looks too short. Paste your full pxapi_… key."; return@clickable }
                        busy.value = true; status.value = null
                        // scope comes from the composition, so leaving the screen cancels the
                        // check before its result is applied. The check itself runs on
                        // Dispatchers.IO, and the state updates happen after it returns to this
                        // scope.
                        scope.launch {
                            val r = withContext(Dispatchers.IO) { PixelApiClient.verifyKey(trimmed) }
                            r.onSuccess {
                                // The normalized key is stored, not the raw field text. busy is
                                // cleared before onDone so the button is not left in its spinner
                                // state.
                                UserStore.setApiKey(context, trimmed)
                                busy.value = false
                                onDone()
                            }.onFailure { err ->
                                status.value = err.message ?: "Sign-in failed"
                                busy.value = false
                            }
                        }
                    },
                    contentAlignment = Alignment.Center) {
                    if (busy.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp,
                        color = Color(0xFF03142A))
                    else Text("Sign in with key", color = Color(0xFF03142A), fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/** The key check (GET /v1/account/balance) as a Result whose failure message the screen shows. */
private object PixelApiClient {
    /**
     * Each ApiKeyValidationResult value maps to one Result. Because the when is used as an
     * expression, any new enum value needs its own branch before this compiles. Rejected and
     * Unavailable get different messages, so the user can tell a bad key from an unreachable
     * server.
     */
    suspend fun verifyKey(key: String): Result<Unit> = when (PixelApi.validateApiKey(key)) {
        ApiKeyValidationResult.Accepted -> Result.success(Unit)
        ApiKeyValidationResult.Rejected -> Result.failure(Exception("That key was rejected. Check it and try again."))
        ApiKeyValidationResult.Unavailable -> Result.failure(Exception("Couldn't reach the server. Try again in a moment."))
    }
}
