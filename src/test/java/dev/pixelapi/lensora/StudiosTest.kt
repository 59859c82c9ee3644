/*
 * Drives the wedding batch studio, the local studio and the paywall through MainActivity under
 * Robolectric. Tests reach a screen by the tool deep link or from home, then poll visible text.
 * pick() answers each system picker with RESULT_OK: one file goes in the data and, with several,
 * all of them also go in ClipData. Effects on the server side are read from TestBackend.server:
 * its request log, billing diagnostics, purchase verifications and credits. Intros are switched
 * off before every test, so each tool opens straight to its controls.
 */
package dev.pixelapi.lensora

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import dev.pixelapi.lensora.intro.IntroPrefs
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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
import org.robolectric.shadows.ShadowToast

/** Wedding batch studio, local studio and the paywall with its purchases. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StudiosTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server get() = TestBackend.server

    @Before
    fun noIntros() = runBlocking { IntroPrefs.setShowIntros(ctx, false) }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun waitFor(text: String, ms: Long = 10_000) = compose.waitUntil(ms) { count(text) > 0 }

    /**
     * The node is scrolled into view before the tap, since a long screen can hold it below what is
     * shown.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * A real 64×48 PNG is written so it decodes as a photo, unlike the text file in the failure
     * test.
     */
    private fun png(name: String) = File(ctx.cacheDir, name).also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Taps [label] and answers the system picker it opens with [files]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: String, vararg files: File) {
        click(label)
        // Idling lets the tap launch the picker before its result is delivered.
        compose.waitForIdle()
        val uris = files.map { Uri.fromFile(it) }
        val data = Intent().setData(uris[0])
        // The first URI is always the data; with more than one, ClipData lists all of them with
        // the first included.
        if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
    }

    /** Opens the wedding studio, creates a project and uploads [files] to it. */
    private fun weddingWith(vararg files: File): ActivityScenario<MainActivity> {
        TestBackend.signIn()
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/wedding-batch-studio")))
        waitFor("Create project", 15_000)
        compose.onNodeWithText("Project name").performTextInput("Asha & Ravi")
        click("Create project")
        waitFor("Add photos")
        pick(scenario, "Add photos", *files)
        // The counter shows the upload count before processing: two files must read "0 of 2 done".
        waitFor("0 of ${files.size} done")
        return scenario
    }

    /**
     * The key and the scenario are returned, so tests can check the account on the server or feed
     * the activity new intents.
     */
    private fun home(pro: Boolean = false, credits: Double = 500.0): Pair<String, ActivityScenario<MainActivity>> {
        val key = TestBackend.signIn(credits = credits, pro = pro)
        val scenario = TestBackend.launch()
        waitFor("Start here", 15_000)
        return key to scenario
    }

    private fun openLocalStudio() {
        // Local Studio may lie below the fold of home's scrolling list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Local Studio"))
        compose.onNodeWithText("Local Studio").performClick()
    }

    @Test
    fun weddingProjectRunsFromUploadToDelivery() {
        weddingWith(png("w1.png"), png("w2.png"))
        click("Start processing")
        waitFor("Open delivery", 15_000)
        // Two photos processed with none failed must read "100% · 2 of 2 done · 0 failed".
        assertEquals(1, count("100% · 2 of 2 done · 0 failed"))
        assertEquals(1, count("Status: completed"))
        assertEquals(1, count("Open manifest"))
    }

    @Test
    fun weddingCancelStopsTheProject() {
        weddingWith(png("c1.png"))
        click("Start processing")
        waitFor("Cancel project")
        click("Cancel project")
        waitFor("Status: cancelled")
        // A cancelled project must offer no delivery.
        assertEquals(0, count("Open delivery"))
    }

    @Test
    fun failedWeddingPhotoIsListedAndRetried() {
        // A text file named .png is uploaded next to a real photo, so processing reports one photo
        // as unreadable.
        val broken = File(ctx.cacheDir, "broken.png").apply { writeText("not a photo") }
        weddingWith(png("ok.png"), broken)
        click("Start processing")
        waitFor("This file is not a readable photo.", 15_000)
        assertEquals(1, count("Status: completed_with_errors"))
        click("Retry failed photos")
        // The retry is confirmed by a POST ending in /retry in the request log; the project then
        // settles with errors again, since the broken file is unchanged.
        compose.waitUntil(10_000) { server.requests.any { it.startsWith("POST") && it.endsWith("/retry") } }
        waitFor("Status: completed_with_errors", 15_000)
    }

    @Test
    fun weddingUploadRateLimitIsShown() {
        TestBackend.signIn()
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/wedding-batch-studio")))
        waitFor("Create project", 15_000)
        click("Create project")
        waitFor("Add photos")
        // The project already exists, so the primed 429 hits the next request under the
        // wedding-projects path, which comes from the upload.
        server.failNext("/v1/wedding-projects/", 429)
        pick(scenario, "Add photos", png("r1.png"))
        waitFor("Upload traffic is being paced safely.")
        // A paced upload counts nothing: "0 of 0 done".
        assertEquals(1, count("0 of 0 done"))
    }

    @Test
    fun paywallShowsPlanAndCredits() {
        home(credits = 321.0)
        click("Go Pro — unlock every tool")
        waitFor("Pro & credits")
        waitFor("Credits: 321")
        // The paywall shows the free plan of the account from home().
        assertEquals(1, count("Plan: free"))
    }

    @Test
    fun purchaseWithoutPlayEndsUnpaidAndIsReported() {
        val (key, _) = home()
        click("Go Pro — unlock every tool")
        waitFor("Buy 500 credits")
        click("Buy 500 credits")
        waitFor("Purchase not completed")
        // Without a billing service the purchase cannot finish; the app must still send a
        // diagnostic naming the product, under the signed-in key.
        compose.waitUntil(10_000) { server.billingDiags.any { it.body.optString("product_id") == "lensora_credits_500" } }
        assertEquals(key, server.billingDiags.last().apiKey)
        // No purchase verification reached the server, and the credits stay at the 500 home() set.
        assertTrue(server.purchaseVerifications.isEmpty())
        assertEquals(500.0, server.credits(key), 0.0)
    }

    @Test
    fun proEntitlementHidesProBanner() {
        home(pro = true)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("PRO").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, count("Go Pro — unlock every tool"))
    }

    @Test
    fun paymentSuccessLinkLandsOnHome() {
        val (_, scenario) = home()
        click("Go Pro — unlock every tool")
        waitFor("Pro & credits")
        // The payment return link is delivered to the running activity while the paywall is open.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("lensora://payment?status=success"))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, back) }
        compose.waitUntil(10_000) { count("Pro & credits") == 0 && count("Start here") > 0 }
        // The success link must close the paywall and leave this toast.
        assertEquals("Payment successful — credits added!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localStudioAdjustsAndSavesAPhoto() {
        val (_, scenario) = home()
        openLocalStudio()
        pick(scenario, "Pick a photo", png("local.png"))
        waitFor("Save to gallery")
        // The first slider in the tree is set to 0.5 through its SetProgress action; the label
        // then reads "Brightness +0.50", which shows that slider is brightness.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor("Brightness +0.50")
        click("Save to gallery")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Saved — processed 100% on-device" }
    }

    @Test
    fun localStudioMergeEndsInItsFailureText() {
        val (_, scenario) = home()
        openLocalStudio()
        // Two 64-byte files named .mp4 are not playable video, so the merge must end in its
        // failure text.
        val clips = (1..2).map { File(ctx.cacheDir, "clip$it.mp4").apply { writeBytes(ByteArray(64)) } }
        pick(scenario, "Pick videos", *clips.toTypedArray())
        waitFor("2 videos picked")
        click("Merge videos")
        waitFor("(server tool is always available)")
        assertEquals(1, count("Merge failed:"))
    }

    @Test
    fun localStudioSignedOutShowsSignIn() {
        TestBackend.signOut()
        TestBackend.launch()
        waitFor("Start here", 15_000)
        openLocalStudio()
        // Signed out, the local studio must show the sign-in screen and not the photo picker.
        waitFor("Welcome to Lensora")
        assertEquals(0, count("Pick a photo"))
    }
}
