/*
 * Tests the stores and network clients directly, without the UI. It covers DownloadStore failures
 * and restarts, failures from unreachable radio and archive services, and the persistence rules of
 * PlaylistStore and LibraryStore. Every store writes under the app's files directory, and waitFor
 * polls the asynchronous download states.
 */
package fr.welvanix.cachette

import androidx.test.core.app.ApplicationProvider
import fr.welvanix.cachette.library.LibraryStore
import fr.welvanix.cachette.library.PlaylistStore
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.offline.DownloadStore
import fr.welvanix.cachette.radio.RadioDirectory
import fr.welvanix.cachette.radio.RadioStation
import fr.welvanix.cachette.sources.ArchiveClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The stores' rules and the clients' failures; transfers run against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val dir = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
    /**
     * The downloads run on this scope, and cancelling its job later acts as the process dying.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val downloads = DownloadStore(File(dir, "downloads"), scope)

    /**
     * Polls every 50 ms and throws IllegalStateException after 15 s, because this class has no
     * Compose rule to wait with.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun failedTransferIsKeptAsFailedWithNoFile() {
        // The URI is replaced by a path that the transfer cannot fetch.
        val missing = stubEntry("absent", "x").copy(uri = "http://127.0.0.1:8765/nulle/part")
        downloads.download(missing)
        waitFor { downloads.states.value[missing.id]?.failed == true }
        assertNull(downloads.completedFile(missing.id))
    }

    @Test
    fun restartKeepsStoredCopiesAndPausesTheRunningTransfer() {
        val done = stubEntry("fait", "seconds=1")
        val slow = stubEntry("lent", "seconds=3&rate=16000")
        downloads.enqueue(listOf(done, slow))
        // Waits until the first entry is done and the second has started, so the cancel lands
        // mid-transfer.
        waitFor { downloads.states.value[done.id]?.isComplete == true && (downloads.states.value[slow.id]?.bytes ?: 0) > 0 }
        // The process is killed mid-transfer; a new store opens the same folder.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        // A second store over the same folder, on a fresh scope, rebuilds its states from what is
        // on disk.
        val restarted = DownloadStore(File(dir, "downloads"), CoroutineScope(Dispatchers.IO))
        // One second gives 44 + 16,000 = 16,044 bytes.
        assertEquals(44L + 16000, restarted.completedFile(done.id)?.length())
        // The interrupted transfer comes back paused, neither failed nor restarted, and only
        // resume continues it.
        assertTrue(restarted.states.value.getValue(slow.id).paused)
        restarted.resume(slow.id)
        waitFor { restarted.states.value[slow.id]?.isComplete == true }
        // Once resumed, the file reaches 44 + 3 × 16,000 = 48,044 bytes.
        assertEquals(44L + 3 * 16000, restarted.completedFile(slow.id)?.length())
    }

    @Test
    fun unreachableServicesGiveFailuresAndNoTitle() = runBlocking {
        val dead = "http://127.0.0.1:9"
        assertTrue(RadioDirectory(dead).popular(null).isFailure)
        assertNull(RadioDirectory(dead).nowPlaying(RadioStation("x", "X", "", "$dead/stream/x", null)))
        assertTrue(ArchiveClient(dead).search("piano").isFailure)
    }

    @Test
    fun storesPersistAndKeepTheirRules() = runBlocking {
        val playlists = PlaylistStore(File(dir, "p.json"))
        // A blank name gives no playlist.
        assertNull(playlists.create("   "))
        val id = playlists.create("Matin")!!.id
        assertTrue(playlists.add(id, "a"))
        // Adding the same entry twice returns false and keeps one copy, as the reload shows.
        assertFalse(playlists.add(id, "a"))
        assertEquals(listOf("a"), PlaylistStore(File(dir, "p.json")).playlist(id)?.entryIds)

        val library = LibraryStore(File(dir, "l.json"), downloads)
        val recording = File(dir, "rec.wav").apply { writeText("pcm") }
        library.add(stubEntry("rec", "").copy(source = SourceKind.RECORDING, localPath = recording.path))
        // preview makes an entry findable through entry() without saving it, so the reloaded store
        // holds only url:rec.
        library.preview(listOf(stubEntry("radio", "")))
        assertEquals(listOf("url:rec"), LibraryStore(File(dir, "l.json"), downloads).entries.value.map { it.id })
        assertEquals("url:radio", library.entry("url:radio")?.id)
        // Deleting a recording also deletes its local file and leaves the library empty.
        assertNull(library.delete(library.entry("url:rec")!!))
        assertFalse(recording.exists())
        assertTrue(library.entries.value.isEmpty())
    }
}
