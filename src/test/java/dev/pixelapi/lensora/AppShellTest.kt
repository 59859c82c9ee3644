/*
 * Drives MainActivity end to end under Robolectric in a tall window. It covers sign-in by key and
 * by OAuth return link, deep links to a tool or to a result, the per-tool intro and the update
 * banner. Each test sets the account through TestBackend, launches the activity and then polls the
 * Compose tree for visible text with waitUntil. Effects run on a StandardTestDispatcher, so a
 * check is only sure after polling. The @Before step resets the sign-in bus and the intro prefs,
 * so every test starts with no pending sign-in request and all intros unseen and switched on.
 */
package dev.pixelapi.lensora

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import dev.pixelapi.lensora.intro.IntroPrefs
import dev.pixelapi.lensora.network.BuildIns
import dev.pixelapi.lensora.network.NativeSignInBus
import dev.pixelapi.lensora.network.UserStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() {
        // Dropping the replay cache stops a sign-in request posted in an earlier test from
        // reaching the new collector and opening the sign-in screen unasked.
        NativeSignInBus.resetReplayCache()
        // With inFlight back to false, every test starts with no sign-in counted as running.
        NativeSignInBus.inFlight.set(false)
        // Intros are unseen and switched on, so a tool link shows its intro and a skip stores its
        // flag fresh.
        runBlocking { IntroPrefs.resetSeen(ctx); IntroPrefs.setShowIntros(ctx, true) }
    }

    /**
     * This is an explicit VIEW intent aimed at MainActivity with the deep link as its data, so
     * launch delivers the link the way an outside sender would.
     */
    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s), ctx, MainActivity::class.java)

    /**
     * The count is the number of nodes containing the text, where 0 means absent; substring
     * matching lets a check hit a longer label.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * It polls for up to 10 s; waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    /**
     * The stored key is read synchronously; an empty string means nothing was saved, which the
     * rejection cases assert.
     */
    private fun storedKey() = runBlocking { UserStore.apiKey(ctx) }

    /** Signed out, home showing, then the app's own "sign in again" request opens the sign-in screen. */
    private fun openSignInFromHome(): ActivityScenario<MainActivity> {
        // The account is signed out before launch, so home comes up signed out.
        TestBackend.signOut()
        val scenario = TestBackend.launch()
        waitFor("Make ordinary photos")
        NativeSignInBus.requestOpen()
        // The helper returns only once the sign-in greeting shows, so callers can tap its controls
        // at once.
        waitFor("Welcome to Lensora")
        return scenario
    }

    private fun signInWithKey(key: String) {
        // The key field sits behind this toggle; onNode needs exactly one match, so after the tap
        // the key input is the only node with a set-text action.
        compose.onNodeWithText("Have an API key? Use it instead").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(key)
        compose.onNodeWithText("Sign in with key").performClick()
    }

    @Test
    fun registeredKeySignsInAndLandsOnHome() {
        val key = TestBackend.server.registerAccount(email = "key@example.com")
        openSignInFromHome()
        signInWithKey(key)
        // Both conditions must hold, so the check cannot pass on a frame where the sign-in screen
        // and home show together.
        compose.waitUntil(10_000) { count("Welcome to Lensora") == 0 && count("Make ordinary photos") > 0 }
        assertEquals(key, storedKey())
    }

    @Test
    fun wrongKeyShowsRejectionAndStays() {
        openSignInFromHome()
        signInWithKey("pxapi_not_a_registered_key")
        waitFor("That key was rejected")
        // Exactly one greeting means the sign-in screen stayed, and the empty stored key shows a
        // rejected key is never saved.
        assertEquals(1, count("Welcome to Lensora"))
        assertEquals("", storedKey())
    }

    @Test
    fun keyCheckServerErrorIsNotReadAsRejection() {
        val key = TestBackend.server.registerAccount()
        openSignInFromHome()
        // The next balance answer is primed as a 503, which the key check must report as the
        // server being unreachable rather than as a bad key.
        TestBackend.server.failNext("/v1/account/balance", 503)
        signInWithKey(key)
        waitFor("Couldn't reach the server")
        assertEquals(0, count("That key was rejected"))
        assertEquals("", storedKey())
    }

    @Test
    fun googleSignInOpensBrowserAndOAuthReturnSignsIn() {
        val key = TestBackend.server.registerAccount(email = "oauth@example.com")
        val scenario = openSignInFromHome()
        compose.onNodeWithTag("google_sign_in").performClick()
        // The flow ends in a result (no spinner left): the browser hint, with the key option open.
        waitFor("Finish sign-in in your browser")
        compose.onNodeWithText("Sign in with Google").assertExists()
        // Robolectric records started activities instead of running them; the next one is the
        // browser intent, and its URL must begin with the app's base URL.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertTrue(opened.dataString!!.startsWith(BuildIns.BASE_URL))
        // The browser comes back with the OAuth return link while the app is running.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("lensora://auth?api_key=$key&email=oauth%40example.com"))
        // callActivityOnNewIntent hands the link to the existing activity instance instead of
        // starting a new one.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, back) }
        compose.waitUntil(10_000) { count("Welcome to Lensora") == 0 && count("Make ordinary photos") > 0 }
        assertEquals(key, storedKey())
        assertEquals("oauth@example.com", runBlocking { UserStore.email(ctx) })
    }

    @Test
    fun toolLinkOpensThatTool() {
        TestBackend.signIn()
        // Intros are on from fresh(), so opening the tool by link must show both its title and the
        // intro's Skip button.
        TestBackend.launch(link("lensora://tool/upscale"))
        compose.waitUntil(15_000) { count("Upscale 4x") > 0 && count("Skip") > 0 }
    }

    @Test
    fun resultLinkOpensGalleryOnceAndLaterStartShowsHome() {
        TestBackend.signIn()
        // The "result ready" notification starts the app with the link while the process lives.
        val first = TestBackend.launch(link("lensora://result/gen_12345"))
        waitFor("My Gallery")
        first.close()
        // A plain start in the same process: the handled link is not replayed.
        TestBackend.launch()
        waitFor("Make ordinary photos")
        // The sleep followed by an idle gives a replayed link time to navigate before the absence
        // check; without it, the zero count could be read before any navigation happened.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(0, count("My Gallery"))
    }

    @Test
    fun introShowsOncePerToolAndSkipIsStored() {
        TestBackend.signIn()
        val scenario = TestBackend.launch()
        waitFor("Make ordinary photos")
        // More than one node can carry the tool name on home, so the first is tapped.
        compose.onAllNodesWithText("Photo Restore")[0].performClick()
        waitFor("Skip")
        compose.onNodeWithText("Skip").performClick()
        compose.waitUntil(10_000) { count("Skip") == 0 }
        // The intro leaves only after the flag is stored, so it holds at once.
        assertTrue(runBlocking { IntroPrefs.hasSeen(ctx, "photo-restore") })
        // Back home and into the same tool again: no intro this time.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Make ordinary photos")
        compose.onAllNodesWithText("Photo Restore")[0].performClick()
        // Home leaving proves the tool opened; the sleep and idle then let a wrongly shown intro
        // appear before Skip is counted.
        compose.waitUntil(10_000) { count("Make ordinary photos") == 0 }
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(0, count("Skip"))
    }

    @Test
    fun updateBannerShowsForNewerVersion() {
        TestBackend.signIn()
        // A latest version code of 1,000,000 makes any real app version older, so the banner is
        // expected.
        TestBackend.server.latestVersionCode = 1_000_000
        try {
            TestBackend.launch()
            waitFor("Update available")
            // This guards the premise: if the app's own code were 1,000,000 or more, no banner
            // would be due.
            assertTrue(BuildIns.APP_VERSION_CODE in 1 until 1_000_000)
        } finally {
            // The value is reset in finally, so a failed check does not leave later tests seeing
            // an update.
            TestBackend.server.latestVersionCode = 0
        }
    }
}
