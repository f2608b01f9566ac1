/*
 * Covers the Sources tab: adding a typed link, importing a picked local file, and searching the
 * Internet Archive catalog. It also covers playing and downloading an item's files, and the links
 * source's filter and multiple selection. The catalog helpers chain together: searchCatalog opens
 * the catalog and submits a query, openPianoItem builds on it to open one item, and
 * openTabFromItem backs out of the item before switching tabs. Each test then checks the
 * container's library, player or downloads.
 */
package fr.welvanix.cachette

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs against the stand-in server that `cachette.archive.url` points at (stubs/). */
@RunWith(RobolectricTestRunner::class)
class SourcesAndCatalogTest : AppTest() {
    @Test
    fun typedLinkIsAddedAndEmptyOneRefused() {
        openTab(Tab.SOURCES)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Ajouter"))
        rule.onNodeWithText("Ajouter").performClick() // with an empty field
        // An empty link is refused with a message, and nothing joins the library.
        waitForText("Lien invalide")
        assertTrue(container.library.entries.value.isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:8765/media/deux%20notes.wav")
        rule.onNodeWithText("Ajouter").performClick()
        val entry = container.library.entries.value.single()
        // The title is the URL's last segment with %20 decoded, and the entry is tagged as a URL
        // source.
        assertEquals(SourceKind.URL to "deux notes.wav", entry.source to entry.title)
    }

    @Test
    fun pickedLocalFileJoinsTheLibrary() {
        // 64 zero bytes are enough, because only the file's name and location are checked.
        val file = File(rule.activity.filesDir, "matin.wav").apply { writeBytes(ByteArray(64)) }
        openTab(Tab.SOURCES)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Importer des fichiers audio"))
        rule.onNodeWithText("Importer des fichiers audio").performClick()
        // The system's document picker answers with the file that the user picked.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The result is delivered on the UI thread, where the activity's result callback runs.
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitUntil { container.library.entries.value.isNotEmpty() }
        val entry = container.library.entries.value.single()
        // The title drops the ".wav" extension, and the URI is kept as the file URI's string.
        assertEquals(Triple(SourceKind.LOCAL, "matin", Uri.fromFile(file).toString()), Triple(entry.source, entry.title, entry.uri))
        openTab(Tab.LIBRARY)
        rule.onNodeWithText("matin").assertExists()
    }

    /**
     * Asserts the prompt before typing, so the catalog screen must start with no results.
     */
    private fun searchCatalog(query: String) {
        openTab(Tab.SOURCES)
        rule.onNodeWithText("Internet Archive").performClick()
        rule.onNodeWithText("Cherchez un titre ou un auteur.").assertExists()
        rule.onNodeWithText("Rechercher").performTextInput(query)
        rule.onNodeWithText("Chercher").performClick()
    }

    private fun openPianoItem() {
        searchCatalog("piano")
        waitForText("Nocturnes pour piano")
        rule.onNodeWithText("Nocturnes pour piano").performClick()
        waitForText("Ajouter à la bibliothèque")
    }

    /** Back from the item to the tabs: detail screens hide the tab bar. */
    private fun openTabFromItem(tab: Tab) {
        // Two backs leave the item and then the screen before it, reaching one that shows the tab
        // bar.
        repeat(2) { rule.onNodeWithContentDescription("Retour").performClick() }
        openTab(tab)
    }

    @Test
    fun catalogSearchListsMatchesOnlyAndSaysWhenNone() {
        searchCatalog("zzz")
        waitForText("Aucun résultat")
        // Replaces the earlier "zzz" instead of adding to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("piano")
        rule.onNodeWithText("Chercher").performClick()
        waitForText("Nocturnes pour piano")
        // Only matches are listed, so the item that does not match stays absent.
        rule.onNodeWithText("Marches et fanfares").assertDoesNotExist()
    }

    @Test
    fun openedItemPlaysFromItsSecondFileAndAddsBoth() {
        openPianoItem()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nocturne gris"))
        rule.onNodeWithText("Nocturne gris").performClick()
        // Ids join "archive:", the item's identifier and the file name.
        rule.waitUntil { container.player.state.value.mediaId == "archive:nocturnes_piano_1920/02_nocturne_gris.wav" }
        // Starting from the second file puts it at queue index 1 of the item's 2 files.
        assertEquals(1 to 2, container.player.state.value.let { it.queueIndex to it.queueSize })
        rule.onNodeWithText("Ajouter à la bibliothèque").performClick()
        val entries = container.library.entries.value
        assertEquals(2, entries.size)
        // Both files join the library as catalog entries whose URIs point at the local server.
        assertTrue(entries.all { it.source == SourceKind.CATALOG && it.uri.startsWith("http://127.0.0.1") })
        openTabFromItem(Tab.LIBRARY)
        rule.onNodeWithText("Nocturne bleu").assertExists() // the other one plays in the mini player
    }

    @Test
    fun openedItemFileDownloadsAndShowsOffline() {
        openPianoItem()
        // The first download button belongs to the item's first file, Nocturne bleu.
        rule.onAllNodesWithContentDescription("Télécharger")[0].performClick()
        val id = "archive:nocturnes_piano_1920/01_nocturne_bleu.wav"
        rule.waitUntil(10_000) { container.downloads.states.value[id]?.isComplete == true }
        // Three seconds of audio give 44 + 3 × 16,000 = 48,044 bytes.
        assertEquals(44L + 3 * 16000, container.downloads.completedFile(id)?.length())
        openTabFromItem(Tab.OFFLINE)
        rule.onNodeWithText("Nocturne bleu").assertExists()
    }

    @Test
    fun linksSourceFiltersBySubtitleAndDownloadsBothSelected() {
        listOf("alpha", "beta").forEach {
            // Each entry gets a title such as "Titre alpha" and a subtitle such as "alpha", which
            // is the value the chips filter on.
            container.library.add(MediaEntry("url:$it", SourceKind.URL, MediaKind.AUDIO, "Titre $it", it, "http://127.0.0.1:8765/media/$it.wav?seconds=1"))
        }
        openTab(Tab.SOURCES)
        rule.onNodeWithText(SourceKind.URL.label).performClick()
        rule.onAllNodesWithText("beta")[0].performClick() // the chip, above the rows
        // Under the beta chip, only the beta row remains.
        rule.onNodeWithText("Titre alpha").assertDoesNotExist()
        // Tapping a row here selects it.
        rule.onNodeWithText("Titre beta").performClick()
        // The selection made under one chip stays whole under another.
        rule.onAllNodesWithText("alpha")[0].performClick()
        rule.onNodeWithText("Titre beta").assertDoesNotExist()
        rule.onNodeWithText("Titre alpha").performClick()
        // The single download action covers both selected entries, including beta, which was
        // chosen under the other chip.
        rule.onNodeWithText("Télécharger").performClick()
        rule.waitUntil(10_000) { container.downloads.states.value.values.count { it.isComplete } == 2 }
        // Exactly the two selected entries got download states.
        assertEquals(setOf("url:alpha", "url:beta"), container.downloads.states.value.keys)
    }
}
