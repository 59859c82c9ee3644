/*
 * Exercises the signed-in home screen and the account screens through MainActivity under
 * Robolectric. home() switches intros off, signs in through TestBackend and waits for home; it
 * returns the account key. seed() writes finished generations straight into the test server, so
 * the gallery and viewer have entries to show. openViewer and openProfile navigate from the top
 * bar. Checks read visible text, toasts, the server's request log and stored reports, and the
 * stored values in IntroPrefs and UserStore.
 */
package dev.pixelapi.lensora

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import dev.pixelapi.lensora.intro.IntroPrefs
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.stubs.Output
import dev.pixelapi.lensora.stubs.encodeImage
import dev.pixelapi.lensora.stubs.finish
import dev.pixelapi.lensora.stubs.newGeneration
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Home, all tools, recents, profile, settings and content reports. */
@RunWith(RobolectricTestRunner::class)
// Tall, not wide: a wider window makes a dialog holding a text field never idle under Robolectric.
@Config(qualifiers = "h2000dp")
class HomeAndAccountTest {
    // Effects resume through the test scheduler on the main thread, not on the IO thread that finished.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server get() = TestBackend.server

    /**
     * substring=false is used where a short label such as "PRO" or "All tools" must match whole
     * rather than inside longer text.
     */
    private fun count(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    /**
     * The key is returned so a test can seed generations for that account or match reports against
     * it.
     */
    private fun home(email: String = "tester@example.com", credits: Double = 500.0, plan: String = "free"): String {
        runBlocking { IntroPrefs.setShowIntros(ctx, false) }
        val key = TestBackend.signIn(email = email, credits = credits, plan = plan)
        TestBackend.launch()
        waitFor("Start here")
        return key
    }

    /** A finished image generation of the account, as the usage feed lists it. */
    private fun seed(key: String, model: String): String = with(server) {
        // Seeding holds the server's lock, so the generation is created and finished as one step
        // relative to anything else that takes the lock.
        synchronized(lock) {
            // The output comes from the lambda as an 8×8 PNG; the model name is the text the
            // gallery later lists and the viewer is opened by.
            val g = newGeneration(accounts.getValue(key), "image", model, "a lake at dawn", "/v1/image/", 0.0, "png") {
                Output(encodeImage(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png"), "image/png")
            }
            finish(g)
            // The id is returned so the report test can expect it back as generation_id.
            g.id
        }
    }

    private fun openViewer(model: String) {
        compose.onNodeWithContentDescription("Your results").performClick()
        waitFor("My Gallery")
        waitFor(model)
        // The model name can show on more than one node, so the first is tapped to open the
        // viewer.
        compose.onAllNodesWithText(model)[0].performClick()
        // Save is enabled once the output's bytes were fetched and decoded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The profile button is the icon right of "Your results" in the top bar. */
    private fun openProfile() {
        // With no label to match, the button is found by position: the first clickable node, in
        // tree order, whose top edge equals the gallery button's and whose left edge lies further
        // right. It is then tapped by its semantics id.
        val gallery = compose.onNodeWithContentDescription("Your results").fetchSemanticsNode().boundsInRoot
        val id = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.top == gallery.top && it.boundsInRoot.left > gallery.left }.id
        compose.onNode(SemanticsMatcher("profile button") { it.id == id }).performClick()
    }

    @Test
    fun homeListsHeroToolsAndSearchNarrowsThem() {
        home()
        waitFor("Motion Invitations")
        // A free plan must show the Pro banner exactly once.
        assertEquals(1, count("Go Pro — unlock every tool"))
        // The search box is the only node with a set-text action on home, so it is found this way
        // and its text is replaced, not appended.
        compose.onNode(hasSetTextAction()).performTextReplacement("restore")
        waitFor("results for \"restore\"")
        assertEquals(0, count("Motion Invitations"))
        assertEquals(1, count("Photo Restore"))
        // A query no tool matches must end in the empty-list text.
        compose.onNode(hasSetTextAction()).performTextReplacement("qqzzx")
        waitFor("Nothing matches.")
    }

    @Test
    fun activePlanHidesProBanner() {
        home(plan = "pro")
        // The PRO badge is awaited first, so the banner's absence is checked after the plan has
        // loaded, not before.
        compose.waitUntil(10_000) { count("PRO", substring = false) > 0 }
        assertEquals(0, count("Go Pro — unlock every tool"))
    }

    @Test
    fun allToolsOpensATool() {
        home()
        compose.onNodeWithText("All tools").performClick()
        compose.waitUntil(10_000) { count("Start here") == 0 && count("Upscale 4x") > 0 }
        // The tool may be below the visible part of the list, so the list is scrolled to it before
        // the tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Upscale 4x"))
        compose.onNodeWithText("Upscale 4x").performClick()
        // "All tools" gone as an exact match while "Upscale 4x" still shows means the tool itself
        // opened, not the list.
        compose.waitUntil(10_000) { count("All tools", substring = false) == 0 && count("Upscale 4x") > 0 }
    }

    @Test
    fun recentsListsGenerationsAndSavesAnImage() {
        val key = home()
        seed(key, "model-alpha")
        seed(key, "model-beta")
        openViewer("model-alpha")
        // With the alpha result open, the other seeded entry must still be listed once.
        assertEquals(1, count("model-beta"))
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Saved to Photos" }
    }

    @Test
    fun expiredRecentSaysSo() {
        // Usage calls are counted from the server's request log; the count before launch is kept,
        // because the log may already hold earlier requests.
        fun usageCalls() = server.requests.count { it == "GET /v1/account/usage" }
        val before = usageCalls()
        home()
        // Home's own strip request goes first, so the answer below reaches the gallery.
        compose.waitUntil(10_000) { usageCalls() > before }
        // A primed 200 replaces the next usage answer with a body holding one expired entry with
        // no output URL.
        server.failNext("/v1/account/usage", 200, """{"usage":[{"generation_id":"gen_old","type":"image","model":"old-model",
            "prompt":null,"output_url":null,"created_at":"2024-01-01T00:00:00Z","expired":true}]}""")
        compose.onNodeWithContentDescription("Your results").performClick()
        waitFor("old-model")
        assertEquals(1, count("EXPIRED"))
    }

    @Test
    fun contentReportReachesServer() {
        val key = home()
        val gen = seed(key, "model-gamma")
        openViewer("model-gamma")
        compose.onNodeWithText("Report content").performClick()
        compose.onNodeWithText("Violence").performClick()
        compose.onNodeWithText("Send").performClick()
        // Only the prefix is matched, because the number after "#" comes from the server.
        waitFor("Your report #")
        // The last stored report must carry the signed-in key, the chosen reason in lower case and
        // the seeded generation's id.
        val report = server.contentReports.last()
        assertEquals(key, report.apiKey)
        assertEquals("violence", report.body.getString("reason"))
        assertEquals(gen, report.body.getString("generation_id"))
    }

    @Test
    fun profileShowsAccountAndSignOutLeavesItSignedOut() {
        home(email = "profile@example.com", credits = 123.0)
        openProfile()
        waitFor("profile@example.com")
        assertEquals(1, count("Credits: 123"))
        compose.onNodeWithText("Sign out").performClick()
        // Sign-out counts as done only once the stored key is blank and home is back.
        compose.waitUntil(10_000) { runBlocking { UserStore.apiKey(ctx) }.isBlank() && count("Start here") > 0 }
        openProfile()
        waitFor("You're not signed in.")
    }

    @Test
    fun settingsIntroToggleIsStored() {
        home()
        // Searching narrows home so the Upscale tool can be tapped without scrolling.
        compose.onNode(hasSetTextAction()).performTextReplacement("Upscale")
        compose.onNodeWithText("Upscale 4x").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("settings").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("settings").performClick()
        // The switch shows the stored value (off) once read, and is the only one on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 1 &&
            compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 && count("Show tool intros") > 0 }
        // Turning the switch on must store true; the wait polls IntroPrefs rather than the switch
        // itself.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { runBlocking { IntroPrefs.showIntros(ctx) } }
        // The tool is marked seen directly, so the reset button has a flag to clear.
        runBlocking { IntroPrefs.markSeen(ctx, "upscale") }
        compose.onNodeWithText("Show intros again").performClick()
        compose.waitUntil(10_000) { !runBlocking { IntroPrefs.hasSeen(ctx, "upscale") } }
    }
}
