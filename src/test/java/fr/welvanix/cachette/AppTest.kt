package fr.welvanix.cachette

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.Tab
import org.junit.Rule

/** A link entry to the stand-in server's generated WAV [name], shaped by [query] (seconds, rate). */
fun stubEntry(name: String, query: String) =
    MediaEntry("url:$name", SourceKind.URL, MediaKind.AUDIO, name, "", "http://127.0.0.1:8765/media/$name.wav?$query")

/** The app as it starts: MainActivity over the one AppContainer. */
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    protected val container get() = (rule.activity.application as CachetteApplication).container

    /** Taps the tab's item in the bottom bar, whose items follow [Tab]'s order. */
    protected fun openTab(tab: Tab) = rule.onAllNodes(isSelectable())[tab.ordinal].performClick()

    protected fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}
