package dev.pixelapi.lensora.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import dev.pixelapi.lensora.TestBackend
import dev.pixelapi.lensora.tools.allTools
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (`mvn -B test -Dtest=StartLensora -Dsurefire.failIfNoSpecifiedTests=false`): runs
 * the app's MainActivity under Robolectric against the stand-in backend, signed in with a new account,
 * and prints the texts of the home screen once the splash has passed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartLensora {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val key = TestBackend.signIn()
        println("Stand-in backend at ${TestBackend.server.baseUrl}; signed in as tester@example.com with API key $key")
        TestBackend.launch()
        val titles = allTools().map { it.title }
        compose.waitUntil(30_000) { titles.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // Let the home screen's first requests (account, recents, app version) land.
        val until = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < until) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
        val texts = ArrayList<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        println("Home screen:")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
