package fr.welvanix.cachette.model

import org.json.JSONArray
import org.json.JSONObject

/** Where an entry comes from; the label is what the sources screen and the rows show. */
enum class SourceKind(val label: String) {
    LOCAL("Fichiers locaux"),
    URL("Liens"),
    CATALOG("Catalogue public"),
    RECORDING("Enregistrements"),
}

enum class MediaKind { AUDIO }

/**
 * One item of the library. [localPath] is a copy kept on the device (a recording's file);
 * [localAudioPath] an audio track stored beside it.
 */
data class MediaEntry(
    val id: String,
    val source: SourceKind,
    val mediaKind: MediaKind,
    val title: String,
    val subtitle: String,
    val uri: String,
    val coverUrl: String? = null,
    val info: String? = null,
    val localPath: String? = null,
    val localAudioPath: String? = null,
    val sizeBytes: Long? = null,
) {
    /** Remote entries can be downloaded for offline use. */
    val isRemote: Boolean get() = uri.startsWith("http://") || uri.startsWith("https://")

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("source", source.name).put("mediaKind", mediaKind.name)
        .put("title", title).put("subtitle", subtitle).put("uri", uri)
        .putOpt("coverUrl", coverUrl).putOpt("info", info).putOpt("localPath", localPath)
        .putOpt("localAudioPath", localAudioPath).putOpt("sizeBytes", sizeBytes)

    companion object {
        fun fromJson(o: JSONObject) = MediaEntry(
            id = o.getString("id"),
            source = SourceKind.valueOf(o.getString("source")),
            mediaKind = MediaKind.valueOf(o.getString("mediaKind")),
            title = o.getString("title"),
            subtitle = o.getString("subtitle"),
            uri = o.getString("uri"),
            coverUrl = o.optStringOrNull("coverUrl"),
            info = o.optStringOrNull("info"),
            localPath = o.optStringOrNull("localPath"),
            localAudioPath = o.optStringOrNull("localAudioPath"),
            sizeBytes = if (o.has("sizeBytes")) o.getLong("sizeBytes") else null,
        )
    }
}

data class Playlist(val id: String, val name: String, val entryIds: List<String>) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("entryIds", JSONArray(entryIds))

    companion object {
        fun fromJson(o: JSONObject): Playlist {
            val ids = o.getJSONArray("entryIds")
            return Playlist(o.getString("id"), o.getString("name"), List(ids.length()) { ids.getString(it) })
        }
    }
}

internal fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)
