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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScratchAllToolsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server get() = TestBackend.server

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Waits for [done] while the main looper runs, as it does on a device (the screens' own scopes use it). */
    private fun until(ms: Long = 20_000, done: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitFor(text: String, ms: Long = 20_000) = until(ms) { count(text) > 0 }

    private fun posts(since: Int) = server.requests.drop(since).filter { it.startsWith("POST /v1/") && "telemetry" !in it }

    /** Opens the tool by its link, past its first-run intro, until [ready] shows. */
    private fun open(toolId: String, ready: String = "Generate"): ActivityScenario<MainActivity> {
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/$toolId")))
        until { count(ready) + compose.onAllNodesWithText("Skip").fetchSemanticsNodes().size > 0 }
        if (count(ready) == 0) compose.onNodeWithText("Skip").performClick()
        waitFor(ready)
        return scenario
    }

    /** Taps [label] and answers the system picker it opens with a [w]×[h] JPEG. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: String, w: Int = 160, h: Int = 120) {
        val file = File(ctx.cacheDir, "pick${System.nanoTime()}.jpg")
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file)
        compose.onNodeWithText(label, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The photo box shows the photo instead of its label; a field's button says "picked".
        until { count("$label — picked") > 0 || (label == photo && count(label) == 0) }
    }

    private val photo = "Tap to pick a photo"

    private fun generate() = compose.onNodeWithText("Generate").performScrollTo().performClick()

    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    private fun runToResult(toolId: String): ActivityScenario<MainActivity> {
        TestBackend.signIn(plan = "pro")
        val scenario = open(toolId)
        pick(scenario, photo)
        generate()
        waitFor("Try another")
        return scenario
    }


    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun pickFile(scenario: ActivityScenario<MainActivity>, label: String, name: String, bytes: ByteArray) {
        val file = File(ctx.cacheDir, name).also { it.writeBytes(bytes) }
        compose.onNodeWithText(label, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    private fun jpeg(): ByteArray { val f = File.createTempFile("xxx", ".jpg"); ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f); return f.readBytes() }

    private fun simple(id: String, vararg garments: String, prompt: String? = null) {
        TestBackend.signIn(plan = "pro")
        val sc = open(id)
        pick(sc, photo)
        garments.forEach { pick(sc, it) }
        prompt?.let { fill("Prompt", it) }
        val seen = server.requests.size
        generate()
        try { waitFor("Try another", 40_000) } finally { println("DBG $id " + posts(seen) + " " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }
        sc.close()
    }

    @Test fun images() {
        // done


        simple("outfit-tryon", "Top garment (shirt / tee / kurta)", "Bottom garment (jeans / trousers / skirt)")
        simple("change-attire", "New outfit / garment photo"); simple("saree-tryon", "Saree photo")
    }

    @Test fun videos() {
        TestBackend.signIn(plan = "pro")
        var sc = open("video-upscale")
        pickFile(sc, "Pick video", "clip.mp4", ByteArray(2048) { it.toByte() })
        var seen = server.requests.size
        generate()
        try { waitFor("Open in My Gallery", 40_000) } finally { println("DBG vu " + posts(seen)) }
        sc.close()
        sc = open("auto-reel")
        pickFile(sc, "Pick source video", "clip2.mp4", ByteArray(2048) { it.toByte() })
        seen = server.requests.size
        generate()
        try { waitFor("Open in My Gallery", 40_000) } finally { println("DBG ar " + posts(seen) + " " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }
        sc.close()
        sc = open("memorial-video")
        pickFile(sc, "Photos from Google Photos", "p1.jpg", jpeg())
        seen = server.requests.size
        generate()
        try { waitFor("Open in My Gallery", 60_000) } finally { println("DBG mv " + posts(seen) + " " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }
        compose.onNodeWithText("Open in My Gallery").performScrollTo().performClick()
        waitFor("My Gallery")
    }

    @Test fun invitation() {
        val media = Robolectric.setupContentProvider(FakeMediaStore2::class.java, "media")
        TestBackend.signIn(plan = "pro")
        val sc = open("motion-invitation")
        fill("Invitation title", "Together"); fill("Host or first name", "Asha"); fill("Date and time", "1 May 2027"); fill("Venue", "Hall")
        fill("Bulk personalization - one guest per line", "Ravi")
        val seen = server.requests.size
        generate()
        try { waitFor("Download all (ZIP)", 90_000) } finally { println("DBG inv " + posts(seen) + " " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }
        compose.onNodeWithText("Download all (ZIP)").performScrollTo().performClick()
        toast("Saved to Download/Lensora")
        println("DBG zip " + media.saved.map { it.first })
    }

    @Test fun background() {
        TestBackend.signIn(plan = "pro")
        val sc = open("upscale")
        pick(sc, photo)
        val seen = server.requests.size
        compose.onNodeWithText("Run in background").performScrollTo().performClick()
        try { waitFor("Try another", 40_000) } finally { println("DBG bg " + posts(seen) + " " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }
    }
}

/** Stands in for the system media store (absent here): records each entry and keeps what is written to it. */
class FakeMediaStore2 : ContentProvider() {
    val saved = mutableListOf<Pair<ContentValues, File>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        saved += ContentValues(values) to File.createTempFile("media", null)
        return Uri.withAppendedPath(uri, saved.size.toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        saved[uri.lastPathSegment!!.toInt() - 1].second, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
