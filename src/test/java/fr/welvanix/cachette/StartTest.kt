/*
 * Opens each tab in Tab's declared order and checks, as a substring, for a text that its screen
 * shows.
 */
package fr.welvanix.cachette

import androidx.compose.ui.test.onNodeWithText
import fr.welvanix.cachette.ui.Tab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startsOnLibraryAndSwitchesThroughTheFourTabs() {
        val screens = listOf("La bibliothèque est vide", "Rien de mis de côté", "Aucune playlist", "Internet Archive")
        // zip stops at the shorter list, so four texts pair with the first four tabs.
        Tab.entries.zip(screens).forEach { (tab, text) ->
            openTab(tab)
            rule.onNodeWithText(text, substring = true).assertExists()
        }
    }
}
