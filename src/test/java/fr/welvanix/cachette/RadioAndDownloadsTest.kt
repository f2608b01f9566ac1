package fr.welvanix.cachette

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToIndex
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against the stand-in server that `cachette.radio.url` points at (stubs/). */
@RunWith(RobolectricTestRunner::class)
class RadioAndDownloadsTest : AppTest() {
    private fun openRadio() {
        openTab(Tab.SOURCES)
        // The radio row is the list's last (7th): scrolled to the top so the tab bar does not cover it.
        rule.onNode(hasScrollAction()).performScrollToIndex(6)
        rule.onNodeWithText("Radio").performClick()
    }

    @Test
    fun popularStationPlaysFromRadioScreen() {
        openRadio()
        waitForText("Jazz du Nord")
        rule.onNodeWithText("Jazz du Nord").performClick()
        rule.waitUntil(10_000) { container.player.state.value.mediaId != null }
        assertEquals("radio:9a1c0b2e-1111-4a00-8000-00000000a001", container.player.state.value.mediaId)
    }

    @Test
    fun radioGenreAndSearchListMatchesOnlyAndSayWhenNone() {
        openRadio()
        waitForText("Radio Nordique")
        rule.onNodeWithText("Jazz").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Radio Nordique").fetchSemanticsNodes().isEmpty() }
        waitForText("Jazz du Nord")
        rule.onNodeWithText("Radio Nordique").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("nord")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForText("Radio Nordique")
        rule.onNodeWithText("Swing City").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForText("Aucune station")
    }

    @Test
    fun libraryEntryDownloadsThenShowsOffline() {
        val entry = MediaEntry(
            "url:court", SourceKind.URL, MediaKind.AUDIO, "Court", "127.0.0.1",
            "http://127.0.0.1:8765/media/court.wav?seconds=2",
        )
        container.library.add(entry)
        rule.onNodeWithContentDescription("Télécharger").performClick()
        rule.waitUntil(10_000) { container.downloads.states.value[entry.id]?.isComplete == true }
        val file = container.downloads.completedFile(entry.id)
        assertEquals(44L + 2 * 16000, file?.length())
        openTab(Tab.OFFLINE)
        rule.onNodeWithText("Court").assertExists()
        rule.onNodeWithContentDescription("Supprimer").performClick()
        rule.waitUntil { container.downloads.states.value[entry.id] == null }
        assertTrue(!file!!.exists())
    }
}
