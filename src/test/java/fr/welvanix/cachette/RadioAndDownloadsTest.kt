/*
 * Exercises the radio screen and downloads through the UI: browsing and searching stations,
 * playing one, recording a stream through RecordingService, and downloading or deleting library
 * entries. Radio tests open the Sources tab and its Radio row, then wait for station names to load
 * before acting. A recording starts and stops when the test hands the intent that the screen
 * started to a service built with Robolectric. Results are read back from the container's library,
 * player and downloads, and from Recorder.status, which the service updates.
 */
package fr.welvanix.cachette

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToIndex
import com.sun.net.httpserver.HttpServer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.radio.RadioDirectory
import fr.welvanix.cachette.radio.Recorder
import fr.welvanix.cachette.radio.RecordingService
import fr.welvanix.cachette.ui.Tab
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/** Runs against the stand-in server that `cachette.radio.url` points at (stubs/). */
@RunWith(RobolectricTestRunner::class)
class RadioAndDownloadsTest : AppTest() {
    /**
     * Needs the Sources list to hold at least seven rows, with the Radio row at index 6.
     */
    private fun openRadio() {
        openTab(Tab.SOURCES)
        // The radio row is the list's last (7th): scrolled to the top so the tab bar does not cover it.
        rule.onNode(hasScrollAction()).performScrollToIndex(6)
        rule.onNodeWithText("Radio").performClick()
    }

    /** Runs the recording service on the intent that the screen sent it, as the system would. */
    private fun deliverToService(service: ServiceController<RecordingService>? = null): ServiceController<RecordingService> {
        // Takes the next service start request recorded by the shadow application, so the test can
        // deliver it by hand.
        val intent = shadowOf(rule.activity.application).nextStartedService
        // A controller that is already running gets the new intent as start id 2. Otherwise a
        // fresh service is built, created and started with start id 1, so the stop intent reaches
        // the same instance that records.
        return service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Waits up to 30 s for a RECORDING entry, then fails if more than one exists.
     */
    private fun waitForRecording(): MediaEntry {
        rule.waitUntil(30_000) { container.library.entries.value.any { it.source == SourceKind.RECORDING } }
        return container.library.entries.value.single { it.source == SourceKind.RECORDING }
    }

    @Test
    fun popularStationShowsItsLiveTitleAndPlays() {
        openRadio()
        // The first rows are probed for the ICY title that their stream announces.
        waitForText("Lea Morel - Quai des Brumes")
        rule.onNodeWithText("Jazz du Nord").performClick()
        rule.waitUntil(10_000) { container.player.state.value.mediaId != null }
        val id = container.player.state.value.mediaId!!
        // The id joins "radio:" and the station's identifier.
        assertEquals("radio:9a1c0b2e-1111-4a00-8000-00000000a001", id)
        // The now-playing sheet finds the station's entry without it joining the library.
        assertEquals("Jazz du Nord", container.library.entry(id)?.title)
        assertTrue(container.library.entries.value.isEmpty())
    }

    @Test
    fun radioGenreAndSearchListMatchesOnlyAndSayWhenNone() {
        openRadio()
        waitForText("Radio Nordique")
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForText("Aucune station")
        // The chip already selected leaves the search for its list.
        rule.onNodeWithText("Populaires").performClick()
        waitForText("Radio Nordique")
        rule.onNodeWithText("Jazz").performClick()
        // Waiting for Radio Nordique to disappear first makes sure the Jazz list, not the popular
        // one, is on screen before its rows are checked.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Radio Nordique").fetchSemanticsNodes().isEmpty() }
        waitForText("Jazz du Nord")
        rule.onNodeWithText("Radio Nordique").assertDoesNotExist()
        // The search "nord" brings back Radio Nordique and leaves out Swing City.
        rule.onNode(hasSetTextAction()).performTextInput("nord")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForText("Radio Nordique")
        rule.onNodeWithText("Swing City").assertDoesNotExist()
    }

    @Test
    fun laterChipWinsOverTheSlowerAnswerOfAnEarlierOne() {
        // A directory whose tag lists answer 2 s late, forwarding to the stand-in.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.createContext("/") { exchange ->
            if ("bytag" in exchange.requestURI.path) Thread.sleep(2_000)
            // Forwards the same path and query to the server named by the property and returns its
            // body unchanged.
            val body = URL(System.getProperty("cachette.radio.url") + exchange.requestURI).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The thread pool lets the delayed request sleep without holding up the others, which the
        // default executor would handle one at a time.
        slow.executor = Executors.newCachedThreadPool()
        slow.start()
        // Replaces the container's private radio field before the screen opens, so the radio
        // screen queries the delaying server.
        AppContainer::class.java.getDeclaredField("radio").apply { isAccessible = true }
            .set(container, RadioDirectory("http://127.0.0.1:${slow.address.port}"))
        openRadio()
        waitForText("Radio Nordique")
        // Jazz is asked first and answers 2 s late; Populaires is asked after it and answers at
        // once.
        rule.onNodeWithText("Jazz").performClick()
        rule.onNodeWithText("Populaires").performClick()
        waitForText("Radio Nordique")
        // Sleeping 3 s outlasts the 2 s delay, so the late Jazz answer has arrived before the
        // check. Radio Nordique is absent from Jazz, so it must still be shown.
        Thread.sleep(3_000)
        rule.waitForIdle()
        slow.stop(0)
        rule.onNodeWithText("Radio Nordique").assertExists()
    }

    @Test
    fun recordThenStopGivesARecordingOfTheStreamAudio() {
        openRadio()
        waitForText("Jazz du Nord")
        rule.onAllNodesWithContentDescription("Enregistrer")[0].performClick()
        val service = deliverToService()
        // Stop is pressed only after more than 20,000 bytes have been recorded.
        rule.waitUntil(10_000) { Recorder.status.value.bytes > 20_000 }
        rule.onNodeWithText("Arrêter").performClick()
        // The stop intent goes to the same service controller that is recording.
        deliverToService(service)
        val recording = waitForRecording()
        val bytes = File(recording.localPath!!).readBytes()
        assertEquals(recording.sizeBytes, bytes.size.toLong())
        assertEquals("RIFF", String(bytes.copyOf(4)))
        // Decoding as ISO-8859-1 maps each byte to one char, so this searches the raw file for the
        // stream's metadata text; none may remain.
        assertFalse("StreamTitle" in String(bytes, Charsets.ISO_8859_1))
        // The recording takes its title from the title that the stream announces.
        assertEquals("Lea Morel - Quai des Brumes", recording.title)
        rule.waitUntil { !Recorder.status.value.isRecording }
        openTab(Tab.OFFLINE)
        waitForText("Lea Morel - Quai des Brumes")
    }

    @Test
    fun wantedTitleIsAwaitedThenOnlyThatTrackRecorded() {
        openRadio()
        waitForText("Jazz du Nord")
        rule.onAllNodesWithContentDescription("Guetter un titre")[0].performClick()
        rule.onNodeWithText("Titre ou artiste recherché").performTextInput("blue lille")
        rule.onNodeWithText("Guetter").performClick()
        deliverToService()
        // Until the wanted title plays, the screen shows that it is waiting for it.
        waitForText("En attente de « blue lille »")
        val recording = waitForRecording()
        // The lower-case query matched the announced "Blue Lille".
        assertEquals("Sam Ardent - Blue Lille", recording.title)
        // The track lasts 5 s of 16,000 bytes each; metadata blocks come every 8,000 bytes.
        assertTrue(recording.sizeBytes!! in 4 * 16_000L..6 * 16_000L)
    }

    @Test
    fun libraryEntryDownloadsThenShowsOffline() {
        val entry = stubEntry("court", "seconds=2")
        container.library.add(entry)
        rule.onNodeWithContentDescription("Télécharger").performClick()
        rule.waitUntil(10_000) { container.downloads.states.value[entry.id]?.isComplete == true }
        val file = container.downloads.completedFile(entry.id)
        // A 2 s entry gives a 44-byte WAV header plus 2 × 16,000 bytes, 32,044 in all.
        assertEquals(44L + 2 * 16000, file?.length())
        openTab(Tab.OFFLINE)
        rule.onNodeWithText("court").assertExists()
        rule.onNodeWithContentDescription("Supprimer").performClick()
        rule.waitUntil { container.downloads.states.value[entry.id] == null }
        // Deleting from the Offline tab removes both the state entry and the file.
        assertTrue(!file!!.exists())
    }
}
