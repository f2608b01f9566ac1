package fr.welvanix.cachette.library

import fr.welvanix.cachette.model.MediaEntry

class EntriesViewModel(private val library: LibraryStore, private val playlists: PlaylistStore) {
    /** The entries of every playlist that holds [entry], in order, or the entry alone. */
    fun withPlaylistContext(entry: MediaEntry): List<MediaEntry> {
        val ids = playlists.playlists.value.filter { entry.id in it.entryIds }.flatMap { it.entryIds }.distinct()
        return ids.mapNotNull(library::entry).ifEmpty { listOf(entry) }
    }
}
