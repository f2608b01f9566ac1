package fr.welvanix.cachette

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.Tab
import fr.welvanix.cachette.ui.components.formatBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

/** The Offline tab over the real download store; transfers come from the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class OfflineTest : AppTest() {
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun cancelDropsATransferCardShowsStoredBytesAndClearAllAsksFirst() {
        val stored = stubEntry("court", "seconds=1")
        val slow = stubEntry("lent", "seconds=60&rate=16000")
        listOf(stored, slow).forEach { container.library.add(it); container.downloads.download(it) }
        rule.waitUntil(10_000) { container.downloads.states.value[stored.id]?.isComplete == true }
        openTab(Tab.OFFLINE)
        rule.onNodeWithText("court").assertExists()
        rule.onNodeWithContentDescription("Annuler").performClick()
        rule.waitUntil { slow.id !in container.downloads.states.value }
        waitForText(formatBytes(44L + 16000))
        rule.onNodeWithText("1 élément(s) disponibles sans réseau").assertExists()
        val file = container.downloads.completedFile(stored.id)!!
        rule.onNodeWithText("Tout effacer").performClick()
        inDialog("Annuler").performClick()
        assertTrue(file.exists())
        rule.onNodeWithText("Tout effacer").performClick()
        inDialog("Tout effacer").performClick()
        waitForText("Rien de mis de côté")
        assertTrue(container.downloads.states.value.isEmpty() && !file.exists())
    }

    @Test
    fun transferPausedFromItsRowResumesToTheServedBytes() {
        val slow = stubEntry("lent", "seconds=2&rate=16000")
        container.library.add(slow)
        openTab(Tab.OFFLINE)
        container.downloads.download(slow)
        rule.waitUntil(10_000) { (container.downloads.states.value[slow.id]?.bytes ?: 0) > 0 }
        rule.onNodeWithContentDescription("Pause").performClick()
        assertTrue(container.downloads.states.value.getValue(slow.id).paused)
        rule.onNodeWithContentDescription("Reprendre").performClick()
        rule.waitUntil(10_000) { container.downloads.states.value[slow.id]?.isComplete == true }
        assertArrayEquals(URL(slow.uri).readBytes(), container.downloads.completedFile(slow.id)!!.readBytes())
    }

    @Test
    fun rowMenuDownloadsThePlaylistsThatHoldTheEntry() {
        val (a, b, c) = listOf("a", "b", "c").map { stubEntry(it, "seconds=1") }
        listOf(a, b, c).forEach(container.library::add)
        val id = container.playlists.create("Route")!!.id
        listOf(a, b).forEach { container.playlists.add(id, it.id) }
        container.downloads.download(a)
        rule.waitUntil(10_000) { container.downloads.states.value[a.id]?.isComplete == true }
        openTab(Tab.OFFLINE)
        rule.onNodeWithContentDescription("Plus").performClick()
        rule.onNodeWithText("Télécharger ses playlists").performClick()
        rule.waitUntil(10_000) { container.downloads.states.value[b.id]?.isComplete == true }
        assertEquals(setOf(a.id, b.id), container.downloads.states.value.keys)
    }

    @Test
    fun recordingIsDeletedOnlyAfterConfirmation() {
        val file = File(rule.activity.filesDir, "rec-1.wav").apply { writeBytes(ByteArray(2048)) }
        val recording = MediaEntry(
            "recording:rec-1", SourceKind.RECORDING, MediaKind.AUDIO, "Bulletin", "Radio", file.toURI().toString(),
            localPath = file.path, sizeBytes = file.length(),
        )
        container.library.add(recording)
        openTab(Tab.OFFLINE)
        waitForText(formatBytes(2048))
        rule.onNodeWithContentDescription("Supprimer").performClick()
        inDialog("Supprimer définitivement ?").assertExists()
        inDialog("Supprimer").performClick()
        rule.waitUntil { container.library.entries.value.isEmpty() }
        assertFalse(file.exists())
        rule.onNodeWithText("Bulletin").assertDoesNotExist()
    }
}
