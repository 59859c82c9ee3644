/*
 * Checks generation that runs through WorkManager, using Robolectric with a synchronous executor.
 * One test drives the remove-background tool from a picked photo to a finished run. The flow goes:
 * the UI enqueues unique work, the test driver marks its constraints met, and the result is
 * checked in the stored record, the done-channel notification and on screen. A second test only
 * touches GenerationStore. It checks that registering a new running job leaves an earlier job's
 * cache file in place.
 */
package dev.pixelapi.lensora

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.pixelapi.lensora.intro.IntroPrefs
import dev.pixelapi.lensora.network.GenerationStore
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A run handed to WorkManager ends in a stored result, a "ready" notification and the result on screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BackgroundGenerationTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * The main looper is idled on every poll, so messages posted to the main thread run between
     * checks.
     */
    private fun until(ms: Long = 20_000, done: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Before
    fun setUp() {
        // With intros off, the tool link opens straight to the picker.
        runBlocking { IntroPrefs.setShowIntros(ctx, false) }
        // SynchronousExecutor runs each worker on the calling thread, so once the constraints are
        // met the run completes without a separate thread to wait on.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun backgroundRunEndsInStoredResultNotificationAndScreen() {
        TestBackend.signIn(plan = "pro")
        val scenario = TestBackend.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lensora://tool/remove-background")))
        until { count("Tap to pick a photo") > 0 }
        // A real 160×120 JPEG is written so the picked file decodes as a photo.
        val file = File(ctx.cacheDir, "bg.jpg").also { ImageIO.write(BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        compose.onNodeWithText("Tap to pick a photo").performClick()
        compose.waitForIdle()
        // The picker launch is intercepted and its intent is answered with RESULT_OK and the
        // file's URI.
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        until { count("Tap to pick a photo") == 0 }
        compose.onNodeWithText("Run in background").performClick()
        // The run waits for a network; the test driver says it is there.
        var work: UUID? = null
        // The run is enqueued as unique work named after the tool; the poll repeats until
        // WorkManager holds it and keeps its id for the driver.
        until { work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("gen-remove-background").get().firstOrNull()?.id; work != null }
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work!!)
        until(30_000) { count("Try another") > 0 }
        // The record is keyed by the work id as a string, and its resultPath must name a file that
        // exists.
        val record = GenerationStore.get(ctx, work.toString())!!
        assertEquals("done", record.status)
        assertEquals(true, File(record.resultPath!!).exists())
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notification is on the done channel.
        val notif = shadowOf(nm).allNotifications.single { it.channelId == "lensora_gen_done" }
        // The notification's content intent must carry the result deep link with the same work id.
        assertEquals("lensora://result/$work", shadowOf(notif.contentIntent).savedIntent.dataString)
    }

    @Test
    fun anotherRunStartingKeepsTheResultARunningJobIsWriting() {
        // Job "a" is marked running and a file named after it is written into the store's cache
        // dir; registering job "b" afterwards must not remove that file.
        GenerationStore.putRunning(ctx, "a", "remove-background", null)
        val writing = File(GenerationStore.cacheDir(ctx), "a.png").apply { writeBytes(byteArrayOf(1)) }
        GenerationStore.putRunning(ctx, "b", "upscale", null)
        assertEquals(true, writing.exists())
    }
}
