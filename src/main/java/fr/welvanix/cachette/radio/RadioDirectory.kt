package fr.welvanix.cachette.radio

import fr.welvanix.cachette.httpGetText
import fr.welvanix.cachette.urlEncoded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Client of the Radio Browser JSON API at [baseUrl]. */
class RadioDirectory(private val baseUrl: String) {
    /** The most clicked stations, or those of the tag [genre]. */
    suspend fun popular(genre: String?): Result<List<RadioStation>> = stations(
        if (genre == null) "/json/stations/topclick/$LIMIT"
        else "/json/stations/bytag/${genre.urlEncoded()}?order=clickcount&reverse=true&limit=$LIMIT",
    )

    suspend fun search(query: String): Result<List<RadioStation>> =
        stations("/json/stations/byname/${query.trim().urlEncoded()}?order=clickcount&reverse=true&limit=$LIMIT")

    /** The title the stream announces now, or null when it says none or cannot be read. */
    suspend fun nowPlaying(station: RadioStation): String? = withContext(Dispatchers.IO) {
        runCatching {
            IcyStream(station.streamUrl, PROBE_TIMEOUT_MS).use { stream ->
                val deadline = System.currentTimeMillis() + PROBE_TIMEOUT_MS
                var title: String? = null
                while (title == null && stream.hasMetadata && System.currentTimeMillis() < deadline) {
                    title = stream.next { _, _ -> }
                }
                title
            }
        }.getOrNull()
    }

    private suspend fun stations(path: String) = withContext(Dispatchers.IO) {
        runCatching {
            val array = JSONArray(httpGetText(baseUrl.trimEnd('/') + path))
            List(array.length()) { array.getJSONObject(it) }.map { o ->
                RadioStation(
                    id = o.getString("stationuuid"),
                    name = o.getString("name").trim(),
                    subtitle = listOf(o.optString("country"), o.optString("tags").split(',').take(2).joinToString(", "))
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    streamUrl = o.optString("url_resolved").ifBlank { o.getString("url") },
                    faviconUrl = o.optString("favicon").ifBlank { null },
                )
            }
        }
    }

    private companion object {
        const val LIMIT = 50
        const val PROBE_TIMEOUT_MS = 5_000
    }
}
