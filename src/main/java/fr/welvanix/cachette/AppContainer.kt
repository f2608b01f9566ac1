package fr.welvanix.cachette

import android.content.Context
import fr.welvanix.cachette.library.EntriesViewModel
import fr.welvanix.cachette.library.LibraryStore
import fr.welvanix.cachette.library.LyricsStore
import fr.welvanix.cachette.library.PlaylistStore
import fr.welvanix.cachette.offline.DownloadStore
import fr.welvanix.cachette.playback.PlayerController
import fr.welvanix.cachette.radio.RadioDirectory
import fr.welvanix.cachette.sources.ArchiveClient
import fr.welvanix.cachette.sources.CatalogItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File

/**
 * The app's shared objects, one per process. The outside services' base URLs are the settings
 * `cachette.radio.url` and `cachette.archive.url` (system properties), else the public services.
 */
class AppContainer(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val downloads = DownloadStore(File(app.filesDir, "downloads"), scope)
    val library = LibraryStore(File(app.filesDir, "library.json"), downloads)
    val playlists = PlaylistStore(File(app.filesDir, "playlists.json"))
    val lyrics = LyricsStore(File(app.filesDir, "lyrics"))
    val entriesVm = EntriesViewModel(library, playlists)
    val player: PlayerController by lazy { PlayerController(app, downloads) }
    val radio = RadioDirectory(setting("cachette.radio.url", "https://de1.api.radio-browser.info"))
    val archive = ArchiveClient(setting("cachette.archive.url", "https://archive.org"))

    /** The catalog item that the item screen shows, set when one is opened. */
    var openedCatalogItem: CatalogItem? = null

    private fun setting(name: String, default: String) = System.getProperty(name)?.ifBlank { null } ?: default
}
