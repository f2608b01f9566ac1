package fr.welvanix.cachette.library

import fr.welvanix.cachette.model.JsonFile
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.offline.DownloadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The user's library, kept in app storage so that it survives a restart. */
class LibraryStore(file: File, private val downloads: DownloadStore) {
    private val json = JsonFile(file, MediaEntry::fromJson, MediaEntry::toJson)
    private val _entries = MutableStateFlow(json.load())
    val entries: StateFlow<List<MediaEntry>> = _entries.asStateFlow()

    /** Entries shown or played without joining the library, such as a radio station. */
    private val previews = ConcurrentHashMap<String, MediaEntry>()

    fun entry(id: String): MediaEntry? = _entries.value.firstOrNull { it.id == id } ?: previews[id]

    fun preview(list: List<MediaEntry>) {
        list.forEach { previews[it.id] = it }
    }

    /** Adds the entry, or replaces the one with the same id in place. */
    fun add(entry: MediaEntry) = change { list ->
        if (list.any { it.id == entry.id }) list.map { if (it.id == entry.id) entry else it } else list + entry
    }

    /** Removes the entry and the files stored for it; returns null when done, else a message. */
    fun delete(entry: MediaEntry): String? {
        val file = entry.localPath?.let(::File)
        if (file != null && file.exists() && !file.delete()) return "Impossible de supprimer « ${entry.title} »"
        downloads.remove(entry.id)
        forget(entry.id)
        return null
    }

    /** Drops the record only; its files are the caller's business. */
    fun forget(id: String) = change { list -> list.filterNot { it.id == id } }

    // One change at a time, so that the file is written in the order of the changes.
    @Synchronized
    private fun change(transform: (List<MediaEntry>) -> List<MediaEntry>) {
        json.save(_entries.updateAndGet(transform))
    }
}

internal fun <T> MutableStateFlow<T>.updateAndGet(transform: (T) -> T): T {
    update(transform)
    return value
}
