/*
 * Drives playback through the app's Compose screens and checks the results in the container's
 * player, download and playlist stores. Each test adds entries made by stubEntry and taps rows or
 * buttons, found by their French text or content description. It then polls state with waitUntil,
 * because playback and transfers finish asynchronously. Media ids follow the entry id, such as
 * "url:Midi" for the entry titled Midi.
 */
package fr.welvanix.cachette

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class PlaybackTest : AppTest() {
    @Test
    fun tapPlaysLibraryFromEntryAndNowPlayingSkipsInQueue() {
        // Three entries of 120 seconds each, added in the order that the queue assertions below
        // rely on.
        listOf("Aube", "Midi", "Soir").map { stubEntry(it, "seconds=120") }.forEach(container.library::add)
        rule.onNodeWithText("Midi").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Midi" }
        // Tapping Midi, the second of three rows, queues the whole library and starts at index 1
        // of a queue of size 3.
        assertEquals(1 to 3, container.player.state.value.let { it.queueIndex to it.queueSize })
        // Playing opens the now-playing sheet, whose queue skips to an item.
        rule.onNodeWithText("1. Aube").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Aube" }
        // The sheet's slider seeks once the duration is known.
        rule.waitUntil(10_000) { container.player.state.value.durationMs == 120_000L }
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60_000f) }
        rule.waitUntil { container.player.positionMs.value >= 60_000 }
        rule.onNodeWithContentDescription("Réduire").performClick()
        rule.onNodeWithText("En cours de lecture").assertDoesNotExist()
        // With the sheet collapsed, Next moves from Aube at index 0 to Midi at index 1.
        rule.onNodeWithContentDescription("Suivant").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Midi" }
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.waitUntil { !container.player.state.value.isPlaying }
        rule.onNodeWithContentDescription("Lecture").performClick()
        // Taps the element that holds the Pause icon, not the icon itself.
        rule.onNodeWithContentDescription("Pause").onParent().performClick()
        rule.onNodeWithContentDescription("Arrêter la lecture").performClick()
        // Stopping leaves the player idle, and after that no Play button remains on screen.
        rule.waitUntil { container.player.state.value.isIdle }
        rule.onNodeWithContentDescription("Lecture").assertDoesNotExist()
    }

    @Test
    fun nowPlayingSheetStoresAndFreesTheCopyAndAddsToAPlaylist() {
        val entry = stubEntry("Nuit", "seconds=1")
        container.library.add(entry)
        // create returns null for a blank name, so the non-blank "Route" can be unwrapped.
        val playlist = container.playlists.create("Route")!!
        rule.onNodeWithText("Nuit").performClick()
        rule.onNodeWithContentDescription("Mettre de côté pour plus tard").performClick()
        rule.waitUntil(10_000) { container.downloads.completedFile(entry.id) != null }
        // The same button now frees the stored copy, which drops the entry's key from the download
        // states.
        rule.onNodeWithContentDescription("Disponible hors connexion — appuyer pour libérer").performClick()
        rule.waitUntil { entry.id !in container.downloads.states.value }
        rule.onNodeWithContentDescription("Ajouter à une playlist").performClick()
        rule.onNodeWithText("Route").performClick()
        assertEquals(listOf(entry.id), container.playlists.playlist(playlist.id)?.entryIds)
    }

    @Test
    fun entryWithAStoredCopyPlaysTheLocalFile() {
        val entry = stubEntry("Nuit", "seconds=1")
        container.library.add(entry)
        container.downloads.download(entry)
        rule.waitUntil(10_000) { container.downloads.completedFile(entry.id) != null }
        rule.onNodeWithText("Nuit").performClick()
        rule.waitUntil { container.player.state.value.mediaId == entry.id }
        val file = container.downloads.completedFile(entry.id)!!
        assertEquals(Uri.fromFile(file), container.player.player.currentMediaItem?.localConfiguration?.uri)
    }
}
