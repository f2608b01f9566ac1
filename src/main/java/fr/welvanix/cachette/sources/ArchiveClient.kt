/*
 * Queries the Internet Archive's HTTP API for audio items and for the playable files of one item,
 * and maps the JSON answers to catalog items and media entries. Both calls run on the IO
 * dispatcher and turn any network or parsing exception into a failed Result instead of throwing.
 * The ids that search returns are the ones files puts into the metadata path. The text helper
 * reads fields that may come back either as a string or as an array.
 */
package fr.welvanix.cachette.sources

import fr.welvanix.cachette.httpGetText
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.urlEncoded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client of the Internet Archive's public API at [baseUrl]: advanced search, metadata, downloads. */
class ArchiveClient(baseUrl: String) {
    /**
     * Trailing slashes are dropped, so a base ending in '/' and one without it build the same
     * paths below.
     */
    private val base = baseUrl.trimEnd('/')

    /** Audio items whose metadata match [query]. */
    suspend fun search(query: String): Result<List<CatalogItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // The user's query is wrapped in parentheses so that any OR inside it is grouped
            // before the audio filter is ANDed on; the whole expression is encoded as one
            // parameter.
            val q = "(${query.trim()}) AND mediatype:(audio)".urlEncoded()
            val body = httpGetText(
                "$base/advancedsearch.php?q=$q&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=creator&rows=50&output=json",
            )
            // A body without response or docs throws a JSONException, which runCatching turns into
            // a failed Result.
            val docs = JSONObject(body).getJSONObject("response").getJSONArray("docs")
            // A doc without an identifier makes getString throw, and the whole search fails. A
            // missing title falls back to the id, and a missing creator to an empty string.
            List(docs.length()) { docs.getJSONObject(it) }.map { doc ->
                val id = doc.getString("identifier")
                CatalogItem(CatalogId.ARCHIVE, id, doc.text("title") ?: id, doc.text("creator").orEmpty(), "$base/services/img/$id")
            }
        }
    }

    /** The item's audio files, as entries that play or download from the catalog. */
    suspend fun files(item: CatalogItem): Result<List<MediaEntry>> = withContext(Dispatchers.IO) {
        runCatching {
            // An item with no files array gives an empty list, not a failure.
            val files = JSONObject(httpGetText("$base/metadata/${item.id.urlEncoded()}")).optJSONArray("files") ?: JSONArray()
            // Only names whose extension, once lower-cased, is in AUDIO_EXTENSIONS are kept. A
            // name with no dot is taken whole as its extension and so is dropped.
            List(files.length()) { files.getJSONObject(it) }
                .filter { it.getString("name").substringAfterLast('.').lowercase() in AUDIO_EXTENSIONS }
                .map { file ->
                    val name = file.getString("name")
                    // The id joins the item id and the file name, so files with the same name in
                    // different items stay distinct. The size arrives as a string and becomes null
                    // when it is absent or not a number.
                    MediaEntry(
                        id = "archive:${item.id}/$name",
                        source = SourceKind.CATALOG,
                        mediaKind = MediaKind.AUDIO,
                        title = file.text("title") ?: name,
                        subtitle = item.title,
                        uri = "$base/download/${item.id.urlEncoded()}/${name.urlEncoded()}",
                        coverUrl = item.coverUrl,
                        info = item.creator.ifBlank { null },
                        sizeBytes = file.text("size")?.toLongOrNull(),
                    )
                }
        }
    }

    /** A field that the API gives as a string or as an array of strings. */
    private fun JSONObject.text(name: String): String? = when (val value = opt(name)) {
        is JSONArray -> List(value.length()) { value.getString(it) }.joinToString(", ")
        is String -> value
        else -> null
    }?.ifBlank { null }

    private companion object {
        /**
         * These are compared against lower-cased extensions, so every value here must be lower
         * case.
         */
        val AUDIO_EXTENSIONS = setOf("mp3", "ogg", "flac", "wav", "m4a", "opus")
    }
}
