/*
 * Creates recording files in the app's private files directory, turns a finished file into a
 * library entry, and deletes the file behind an entry. newFile picks an extension from the
 * stream's content type and a name from the current time. entry reads the file's name, path and
 * current length, so its size is only right once writing has ended. delete works from the entry's
 * localPath alone.
 */
package fr.welvanix.cachette.radio

import android.content.Context
import android.net.Uri
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Files of the recordings, in app storage, and the library entries made of them. */
object RecordingSink {
    fun newFile(context: Context, contentType: String?): File {
        // Matching is by substring and the first match wins: "audio/mpeg" gives mp3, and
        // "audio/aacp" or "audio/mp4" give aac. A null type, or one that matches nothing, gives
        // bin.
        val extension = when {
            contentType == null -> "bin"
            "mpeg" in contentType -> "mp3"
            "aac" in contentType || "mp4" in contentType -> "aac"
            "ogg" in contentType -> "ogg"
            "wav" in contentType -> "wav"
            else -> "bin"
        }
        // The result of mkdirs is ignored, so a directory that could not be made only shows up as
        // an error when the file is written.
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        // The millisecond timestamp is the only part that varies, and entry reuses it in the id:
        // rec-123.mp3 becomes the id recording:rec-123.
        return File(dir, "rec-${System.currentTimeMillis()}.$extension")
    }

    /** The entry of a finished recording: titled by the ICY title, else by the station. */
    fun entry(file: File, station: RadioStation, title: String?, startedAt: Long): MediaEntry = MediaEntry(
        id = "recording:${file.nameWithoutExtension}",
        source = SourceKind.RECORDING,
        mediaKind = MediaKind.AUDIO,
        title = title ?: station.name,
        subtitle = station.name + " · " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(startedAt)),
        uri = Uri.fromFile(file).toString(),
        coverUrl = station.faviconUrl,
        info = station.name,
        localPath = file.path,
        sizeBytes = file.length(),
    )

    fun delete(context: Context, entry: MediaEntry) {
        // An entry without a local path is skipped without error.
        val file = entry.localPath?.let(::File) ?: return
        // A file that is already gone counts as deleted; only an existing file that fails to
        // delete throws, as an IllegalStateException from error.
        if (file.exists() && !file.delete()) error("Impossible de supprimer ${file.name}")
    }
}
