package fr.welvanix.cachette.library

import fr.welvanix.cachette.model.MediaEntry
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Lyrics kept per entry id as text files in app storage; answers are cached until [changed]. */
class LyricsStore(private val dir: File) {
    private val known = ConcurrentHashMap<String, Boolean>()

    fun hasAny(entry: MediaEntry): Boolean = known.getOrPut(entry.id) {
        File(dir, entry.id.toFileName() + ".txt").let { it.isFile && it.length() > 0 }
    }

    fun changed(id: String) {
        known.remove(id)
    }
}

/** A file name made from an entry id. */
internal fun String.toFileName(): String = replace(Regex("[^A-Za-z0-9._-]"), "_")
