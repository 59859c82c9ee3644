package dev.pixelapi.lensora

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VfxComposeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * This succeeds once any node contains the text; the default wait is 10 s.
     */
    private fun waitFor(text: String, ms: Long = 10_000) = compose.waitUntil(ms) { count(text) > 0 }

    /**
     * Sign-in uses the default plan, and credits sets the starting balance.
     */
    private fun openStudio(credits: Double = 500.0): ActivityScenario<MainActivity> {
        TestBackend.signIn(credits = credits)
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/vfx-compose")))
        waitFor("Prepare", 15_000)
        return scenario
    }

    /** Taps [label] and answers the system image picker it opens with a [w]×[h] PNG named [name]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: String, name: String, w: Int, h: Int) {
        // The image is a plain black PNG written on the JVM under the given name, so the ✓ line
        // can be matched by that name.
        val file = File(ctx.cacheDir, name).also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The studio confirms a pick by showing the file name after a check mark.
        waitFor("✓ $name")
    }

    private fun prepare(scenario: ActivityScenario<MainActivity>, withBackground: Boolean) {
        // The foreground is taller than wide (120×200); the optional background is a wider
        // 600×400.
        pick(scenario, "Choose image…", "fg.png", 120, 200)
        if (withBackground) pick(scenario, "Choose image (optional)…", "bg.png", 600, 400)
        compose.onNodeWithText("Describe the scene").performTextInput("a quiet beach at dusk")
        compose.onNodeWithText("Prepare").performClick()
        // Finalize appears only after prepare succeeds, and the first test checks it is absent
        // before.
        waitFor("Finalize", 30_000)
    }

    @Test
    fun composesFromPickedImagesThroughPlacementToResult() {
        val scenario = openStudio()
        val seen = TestBackend.server.requests.size
        // Before any prepare there is nothing to finalize.
        assertEquals(0, count("Finalize"))
        prepare(scenario, withBackground = true)
        // The subject's bounds are read before the drag so the move can be measured.
        val before = compose.onNodeWithContentDescription("Subject").getBoundsInRoot()
        // This drags 120 px to the right across the background over 400 ms.
        compose.onNodeWithContentDescription("Background").performTouchInput { swipe(center, center + Offset(120f, 0f), 400) }
        compose.waitForIdle()
        // The subject's left edge moved right, so a drag on the background moves the subject.
        assertTrue(compose.onNodeWithContentDescription("Subject").getBoundsInRoot().left > before.left)
        compose.onNodeWithText("Finalize").performScrollTo().performClick()
        waitFor("New compose", 20_000)
        compose.onNodeWithContentDescription("Result").assertExists()
        // This checks the finalize request is among the requests after the snapshot; other
        // requests may come with it.
        assertTrue("POST /v1/image/vfx-compose/finalize" in TestBackend.server.requests.drop(seen))
    }

    @Test
    fun missingForegroundIsRefusedBeforeAnyUpload() {
        openStudio()
        val seen = TestBackend.server.requests.size
        compose.onNodeWithText("Describe the scene").performTextInput("a quiet beach at dusk")
        compose.onNodeWithText("Prepare").performClick()
        waitFor("Please pick a foreground image.")
        // No request touching vfx-compose was sent, so the missing foreground was refused on the
        // device.
        assertTrue(TestBackend.server.requests.drop(seen).none { "vfx-compose" in it })
    }

    @Test
    fun finalizeWithoutCreditsOpensPaywall() {
        // No background: the server makes one from the prompt.
        val scenario = openStudio(credits = 0.0)
        // Prepare still runs with no credits; only Finalize meets the balance check.
        prepare(scenario, withBackground = false)
        compose.onNodeWithText("Finalize").performScrollTo().performClick()
        waitFor("Pro & credits", 15_000)
        // No result screen appeared behind the paywall.
        assertEquals(0, count("New compose"))
    }
}
