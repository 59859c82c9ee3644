/*
 * Robolectric UI tests for the VFX video studio on a tall screen, reached from its card on home
 * through the search field. openStudio disables intros, signs in on the pro plan and stores the
 * scenario. pickVideo uses that scenario to answer the picker. The tests then check the screen
 * text together with the server's request log and credit balance.
 */
package dev.pixelapi.lensora

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.pixelapi.lensora.intro.IntroPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** VFX video studio: tool card → pick → auto mode → render → result, and its gates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class VfxVideoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server get() = TestBackend.server
    /**
     * This is set by openStudio; pickVideo needs it, so openStudio must run first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun waitFor(text: String, ms: Long = 10_000) = compose.waitUntil(ms) { count(text) > 0 }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Signs in on an active plan and opens the studio from its card on home. */
    private fun openStudio(credits: Double = 500.0): String {
        // Intros are turned off before launch so no first-run screen hides the studio.
        runBlocking { IntroPrefs.setShowIntros(ctx, false) }
        val key = TestBackend.signIn(credits = credits, plan = "pro")
        scenario = TestBackend.launch()
        waitFor("Start here")
        // The only text field on home is taken to be the search box; typing VFX narrows the list
        // to the studio card.
        compose.onNode(hasSetTextAction()).performTextReplacement("VFX")
        waitFor("VFX Studio")
        // The first match is tapped when more than one node shows "VFX Studio".
        compose.onAllNodesWithText("VFX Studio")[0].performClick()
        waitFor("1. Source video")
        return key
    }

    /** Answers the system picker with a local file, as the documents UI would. */
    private fun pickVideo() {
        click("Choose video…")
        // The file holds 4096 counting bytes and is not a playable video; only the upload path
        // sees it.
        val clip = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The picker must be opened with GET_CONTENT; any other action fails here.
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        }
        waitFor("✓ change video")
    }

    private fun fillAutoEdit() {
        pickVideo()
        click("✨ Auto pick")
        compose.onNode(hasSetTextAction()).performTextReplacement("rainy neon night")
        click("Render video")
    }

    @Test
    fun autoModeEditRunsToTheResult() {
        val key = openStudio()
        fillAutoEdit()
        waitFor("New edit", 30_000)
        // Auto mode uploads the whole video for the longest clip (15 s) at the default 1080p.
        assertEquals(500.0 - 15 * 9, server.credits(key), 0.0)
    }

    @Test
    fun missingVideoOrPromptIsRefusedBeforeUpload() {
        val key = openStudio()
        // The edit-shot requests are counted before rendering, so any submit made after this would
        // change the count.
        val submits = server.requests.count { "edit-shot" in it }
        click("Render video")
        waitFor("Pick a video first.")
        pickVideo()
        click("Render video")
        waitFor("Describe the look you want.")
        // The count is unchanged and the balance is still 500, so neither refusal uploaded or
        // charged anything.
        assertEquals(submits, server.requests.count { "edit-shot" in it })
        assertEquals(500.0, server.credits(key), 0.0)
    }

    @Test
    fun resolutionCostFollowsTheConfig() {
        // The server is shared by every test in this JVM, so the changed rate is reset in finally.
        server.vfxRates["720p"] = 11
        try {
            openStudio()
            click("720P")
            // No clip picked yet, so the cost is for the shortest length the config allows.
            waitFor("≈ 44 credits for 4s at 720p")
        } finally {
            // The rate is set back to 6, which this code treats as the default for 720p.
            server.vfxRates["720p"] = 6
        }
    }

    @Test
    fun shortBalanceOpensThePaywall() {
        val key = openStudio(credits = 20.0)
        fillAutoEdit()
        waitFor("Pro & credits")
        // The balance is still 20, so the run stopped before any charge.
        assertEquals(20.0, server.credits(key), 0.0)
    }
}
