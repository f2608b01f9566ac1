package fr.welvanix.cachette

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import fr.welvanix.cachette.ui.Tab
import org.junit.Rule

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
