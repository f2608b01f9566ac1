package fr.welvanix.cachette

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startsOnLibraryAndSwitchesThroughTheFourTabs() {
        val screens = listOf("La bibliothèque est vide", "Rien de mis de côté", "Aucune playlist", "Internet Archive")
        screens.forEachIndexed { index, text ->
            rule.onAllNodes(isSelectable())[index].performClick()
            rule.onNodeWithText(text, substring = true).assertExists()
        }
    }
}
