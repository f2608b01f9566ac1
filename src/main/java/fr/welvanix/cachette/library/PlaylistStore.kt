package fr.welvanix.cachette.library

import fr.welvanix.cachette.model.JsonFile
import fr.welvanix.cachette.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** Playlists, kept in app storage; each holds library entry ids, once each. */
class PlaylistStore(file: File) {
    private val json = JsonFile(file, Playlist::fromJson, Playlist::toJson)
    private val _playlists = MutableStateFlow(json.load())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    fun playlist(id: String): Playlist? = _playlists.value.firstOrNull { it.id == id }

    /** A blank name creates nothing and gives null. */
    fun create(name: String): Playlist? {
        if (name.isBlank()) return null
        val playlist = Playlist(UUID.randomUUID().toString(), name.trim(), emptyList())
        change { it + playlist }
        return playlist
    }

    fun delete(id: String) = change { list -> list.filterNot { it.id == id } }

    /** Returns false when the entry was already in the playlist. */
    fun add(playlistId: String, entryId: String): Boolean {
        if (playlist(playlistId)?.entryIds?.contains(entryId) != false) return false
        edit(playlistId) { it + entryId }
        return true
    }

    suspend fun remove(playlistId: String, entryId: String) = withContext(Dispatchers.IO) {
        edit(playlistId) { ids -> ids - entryId }
    }

    private fun edit(playlistId: String, transform: (List<String>) -> List<String>) = change { list ->
        list.map { if (it.id == playlistId) it.copy(entryIds = transform(it.entryIds)) else it }
    }

    // One change at a time, so that the file is written in the order of the changes.
    @Synchronized
    private fun change(transform: (List<Playlist>) -> List<Playlist>) {
        json.save(_playlists.updateAndGet(transform))
    }
}
