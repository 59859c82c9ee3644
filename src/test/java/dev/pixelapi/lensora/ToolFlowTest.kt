package dev.pixelapi.lensora

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.pixelapi.lensora.network.UserStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolFlowTest {
    /**
     * The rule starts no activity of its own. Each test launches MainActivity through
     * TestBackend.launch, and the rule only finds that composition, queries it and waits on it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so the server is read from TestBackend on each use. TestBackend starts it
     * and sets the base URL properties the first time it is touched.
     */
    private val server get() = TestBackend.server

    /**
     * Matching is by substring and returns a count rather than asserting, so it can be polled
     * inside until without throwing. For example, count("picked") also counts "Garment image —
     * picked".
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Waits for [done] while the main looper runs, as it does on a device (the screens' own scopes use it). */
    private fun until(ms: Long = 20_000, done: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * This succeeds as soon as one node contains text; it does not wait for an exact match.
     */
    private fun waitFor(text: String, ms: Long = 20_000) = until(ms) { count(text) > 0 }

    /**
     * drop(since) keeps only the requests logged after the snapshot. If seen was 7 and the server
     * has logged 9, only the last two are checked. GETs such as polls and telemetry POSTs are
     * filtered out, so what remains are the tool calls.
     */
    private fun posts(since: Int) = server.requests.drop(since).filter { it.startsWith("POST /v1/") && "telemetry" !in it }

    /** Opens the tool by its link, past its first-run intro, until [ready] shows. */
    private fun open(toolId: String, ready: String = "Generate"): ActivityScenario<MainActivity> {
        // The intent has no component, so TestBackend.launch points it at MainActivity before
        // launching.
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/$toolId")))
        // This waits for either the ready text or the first-run intro's Skip, whichever appears
        // first.
        until { count(ready) + compose.onAllNodesWithText("Skip").fetchSemanticsNodes().size > 0 }
        // Skip is tapped only when the intro is in the way; a tool whose intro was already seen
        // goes straight on.
        if (count(ready) == 0) compose.onNodeWithText("Skip").performClick()
        waitFor(ready)
        return scenario
    }

    /** Taps [label] and answers the system picker it opens with a [w]×[h] JPEG. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: String, w: Int = 160, h: Int = 120) {
        // nanoTime keeps the names apart when one test picks twice, such as the photo and then a
        // garment.
        val file = File(ctx.cacheDir, "pick${System.nanoTime()}.jpg")
        // ImageIO runs on the JVM here, and a new BufferedImage is all black, so the picked photo
        // is a plain black JPEG.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file)
        compose.onNodeWithText(label, substring = true).performScrollTo().performClick()
        // Idling first lets the click start the picker activity, so nextStartedActivityForResult
        // is set when it is read.
        compose.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // This delivers RESULT_OK with a file URI to the request the app started, as a picker
            // returning a photo would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The photo box shows the photo instead of its label; a field's button says "picked".
        until { count("$label — picked") > 0 || (label == photo && count(label) == 0) }
    }

    /**
     * This is the photo box's label. pick treats it as done once the label disappears.
     */
    private val photo = "Tap to pick a photo"

    private fun generate() = compose.onNodeWithText("Generate").performScrollTo().performClick()

    /**
     * This compares against the latest toast only; an earlier toast with the same text does not
     * count.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    private fun runToResult(toolId: String): ActivityScenario<MainActivity> {
        // The account is on the pro plan with the default 500 credits, so neither the plan nor the
        // balance stops the run.
        TestBackend.signIn(plan = "pro")
        val scenario = open(toolId)
        pick(scenario, photo)
        generate()
        waitFor("Try another")
        return scenario
    }

    @Test
    fun imageToolRunsFromPickedPhotoToSavedResult() {
        // The provider is registered under the "media" authority that MediaStore URIs use, so the
        // app's insert and file write land in this instance.
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val seen = server.requests.size
        runToResult("remove-background")
        // Exactly one POST is sent: picking the photo and showing the result add no other tool
        // call.
        assertEquals(listOf("POST /v1/image/remove-background"), posts(seen))
        compose.onNodeWithText("AFTER").assertExists()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        toast("Saved to Pictures/Lensora")
        // single() fails if the save made no insert or more than one.
        val (values, file) = media.saved.single()
        assertEquals("Pictures/Lensora", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // A PNG file starts with these bytes.
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), file.readBytes().take(4).map { it.toInt() and 0xFF })
    }

    @Test
    fun jsonToolRefusesAMissingExtraImageThenSendsIt() {
        TestBackend.signIn(plan = "pro")
        val scenario = open("virtual-tryon")
        pick(scenario, photo)
        // The snapshot is taken after the pick, so only what Generate sends is counted.
        val seen = server.requests.size
        generate()
        waitFor("Add garment image first.")
        // No request was sent, so the refusal came from the device before any upload.
        assertEquals(emptyList<String>(), posts(seen))
        pick(scenario, "Garment image")
        generate()
        // This waits longer because this tool's result comes through polling rather than in the
        // submit answer.
        waitFor("Try another", 30_000)
        assertEquals(listOf("POST /v1/virtual-tryon"), posts(seen))
    }

    @Test
    fun promptRequiredToolRefusesAnEmptyPromptBeforeAnyRequest() {
        TestBackend.signIn(plan = "pro")
        val scenario = open("replace-background")
        pick(scenario, photo)
        val seen = server.requests.size
        generate()
        waitFor("Describe what you want first.")
        assertEquals(emptyList<String>(), posts(seen))
        // The field is found by its label text "Prompt".
        compose.onNodeWithText("Prompt").performTextInput("a marble table")
        generate()
        waitFor("Try another", 30_000)
    }

    @Test
    fun shortBalanceStopsAtThePaywallFromTheServerAndThenBeforeAnyRequest() {
        // With no credits, only the free task lets a run get as far as the server.
        TestBackend.signIn(credits = 0.0, plan = "pro")
        val scenario = open("remove-background")
        pick(scenario, photo)
        val seen = server.requests.size
        // The free task lets the run reach the server, which answers 402.
        generate()
        waitFor("You're out of credits")
        assertEquals(listOf("POST /v1/image/remove-background"), posts(seen))
        // With the free task spent, the balance check stops the next run on the device.
        runBlocking { UserStore.incrementFreeTasks(ctx) }
        // This leaves the paywall and returns to the tool, where the picked photo is still set.
        compose.onNodeWithText("Back").performClick()
        generate()
        waitFor("You're out of credits")
        // The count is still one, so the second run was stopped before any request.
        assertEquals(1, posts(seen).size)
        compose.onNodeWithText("See plans").performClick()
        // "See plans" leads to the screen that shows "Pro & credits".
        waitFor("Pro & credits")
    }

    @Test
    fun pendingJobIsPickedUpWhenTheToolIsOpenedAgain() {
        TestBackend.signIn(plan = "pro")
        val first = open("photo-restore")
        pick(first, photo)
        val seen = server.requests.size
        generate()
        // The pending-job record is written after the submit and before the result, so closing now
        // leaves a job to resume.
        until { runBlocking { UserStore.pendingJob(ctx) } != null }
        // Closing destroys the activity while the job is still running.
        first.close()
        // The reopened tool reaches its result without a tap on Generate.
        open("photo-restore", ready = "Try another")
        // There is still one submit, so the reopened screen resumed the job by polling instead of
        // sending it again.
        assertEquals(listOf("POST /v1/photo-restore/generate"), posts(seen))
        // The record is cleared just after the result shows.
        until { runBlocking { UserStore.pendingJob(ctx) } == null }
    }

    @Test
    fun editorAdjustsRunsAnAiEditAndSaves() {
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        runToResult("remove-background")
        compose.onNodeWithText("Edit").performScrollTo().performClick()
        waitFor("Brightness")
        // The first node with a SetProgress action is taken to be the brightness slider, so this
        // depends on the order of the sliders.
        val brightness = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
        brightness.performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // This waits until the slider's ProgressBarRangeInfo reports 0.5, so the setting has been
        // applied before the edit.
        until { brightness.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current == 0.5f }
        val seen = server.requests.size
        // The quick edits row sits just above the editor's buttons.
        compose.onNodeWithText("Reset").performScrollTo()
        compose.onNodeWithText("Add smile").performClick()
        // The quick edit first asks for confirmation through Apply.
        waitFor("Apply")
        compose.onNodeWithText("Apply").performClick()
        // After the server's edit the adjustments start again from neutral.
        until(30_000) { brightness.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current == 0f }
        // The AI edit is one POST to the edit endpoint; the slider change sends nothing.
        assertEquals(listOf("POST /v1/image/edit"), posts(seen))
        compose.onNodeWithText("Save").performScrollTo().performClick()
        toast("Saved to Pictures/Lensora")
        // One insert, so the edited result was saved once.
        assertEquals(1, media.saved.size)
    }

    @Test
    fun headshotAsksForTheFaceAndRunsOnIt() {
        TestBackend.signIn(plan = "pro")
        val scenario = open("portrait")
        // A 300×400 portrait-shaped photo is used, unlike the 160×120 default.
        pick(scenario, photo, 300, 400)
        val seen = server.requests.size
        generate()
        // The dialog text is matched by substring, so this also matches longer wording around "1
        // faces detected".
        waitFor("1 faces detected")
        // This taps the first clickable node in the dialog that is not Cancel, which is the
        // detected face.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("Cancel")).onFirst().performClick()
        waitFor("Try another", 30_000)
        // The order is checked as well: the face detection comes before the studio request.
        assertEquals(listOf("POST /v1/image/detect-faces", "POST /v1/portrait/studio"), posts(seen))
    }

    @Test
    fun failedJobShowsTheServersMessageAndRetryRunsAgain() {
        TestBackend.signIn(plan = "pro")
        val scenario = open("photo-restore")
        pick(scenario, photo)
        // This asks the server to end the next generation with status "failed" and this message.
        server.endNextGeneration("failed", "The photo is too dark to restore.")
        generate()
        waitFor("The photo is too dark to restore.", 30_000)
        compose.onNodeWithText("Try again").performClick()
        // The retry reaches a result, so the failure set up above applied to the first run only.
        waitFor("Try another", 30_000)
    }

    @Test
    fun rejectedKeyDuringARunLeadsToSignIn() {
        val key = TestBackend.signIn(plan = "pro")
        val scenario = open("remove-background")
        pick(scenario, photo)
        // The key is revoked after opening and picking, so only the generate request meets the
        // rejection.
        server.revokeKey(key)
        generate()
        waitFor("Welcome to Lensora")
        // The stored key is cleared to an empty string after the rejection.
        assertEquals("", runBlocking { UserStore.apiKey(ctx) })
    }
}

/** Stands in for the system media store (absent here): records each entry and keeps what is written to it. */
class FakeMediaStore : ContentProvider() {
    /**
     * Each entry pairs a copy of the inserted values with a temp file. The URI returned for entry
     * N ends in N, counting from 1.
     */
    val saved = mutableListOf<Pair<ContentValues, File>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        saved += ContentValues(values) to File.createTempFile("media", null)
        return Uri.withAppendedPath(uri, saved.size.toString())
    }

    /**
     * The last segment is turned back into a list index, so .../1 opens saved[0]. The requested
     * mode is ignored: the file is always opened write-only and truncated.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        saved[uri.lastPathSegment!!.toInt() - 1].second, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)

    /**
     * This records saves only; queries answer null and delete and update change nothing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
