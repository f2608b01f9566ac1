package fr.welvanix.cachette

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryAndPlaylistsTest : AppTest() {
    @Test
    fun longPressInLibraryAddsEntryToNewPlaylist() {
        rule.onNodeWithText("La bibliothèque est vide", substring = true).assertExists()
        container.library.add(MediaEntry("url:a", SourceKind.URL, MediaKind.AUDIO, "Chanson", "hôte", "http://127.0.0.1/a.wav"))
        rule.onNodeWithText("Chanson").performTouchInput { longClick() }
        rule.onNodeWithText("Nom de la playlist").performTextInput("Soir")
        rule.onNodeWithText("Créer").performClick()
        rule.waitForIdle()
        val playlist = container.playlists.playlists.value.single()
        assertEquals("Soir" to listOf("url:a"), playlist.name to playlist.entryIds)
    }

    @Test
    fun playlistsTabRefusesBlankNameCreatesLastingPlaylistAndDeletesAfterWarning() {
        openTab(Tab.PLAYLISTS)
        rule.onNodeWithContentDescription("Nouvelle playlist").performClick()
        rule.onNodeWithText("Nom de la playlist").performTextInput("   ")
        rule.onNodeWithText("Créer").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("  Soir ")
        rule.onNodeWithText("Créer").performClick()
        // Kept on storage: a new container (as after a restart) reads it back.
        rule.waitUntil { AppContainer(rule.activity).playlists.playlists.value.map { it.name } == listOf("Soir") }
        rule.onNodeWithContentDescription("Supprimer Soir").performClick()
        rule.onNodeWithText("Supprimer").performClick()
        rule.waitUntil { container.playlists.playlists.value.isEmpty() }
    }

    @Test
    fun twoEntriesLongPressedIntoPlaylistPlayFromFirstAndOneIsRemoved() {
        val entries = listOf("Un", "Deux").map { stubEntry(it, "seconds=60") }
        entries.forEach(container.library::add)
        val id = container.playlists.create("Route")!!.id
        entries.forEach {
            rule.onNodeWithText(it.title).performTouchInput { longClick() }
            rule.onNodeWithText("Route").performClick()
        }
        assertEquals(listOf("url:Un", "url:Deux"), container.playlists.playlist(id)?.entryIds)
        openTab(Tab.PLAYLISTS)
        rule.onNodeWithText("Route").performClick()
        rule.onNodeWithText("Tout lire").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Un" }
        rule.onNodeWithContentDescription("Réduire").performClick()
        rule.onAllNodesWithContentDescription("Retirer de la playlist")[1].performClick()
        rule.waitUntil { container.playlists.playlist(id)?.entryIds == listOf("url:Un") }
    }
}
