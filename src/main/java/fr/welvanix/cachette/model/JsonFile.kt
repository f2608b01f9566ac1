package fr.welvanix.cachette.model

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** A list kept as a JSON array in one file of app storage, written whole through a temp file. */
internal class JsonFile<T>(
    private val file: File,
    private val read: (JSONObject) -> T,
    private val write: (T) -> JSONObject,
) {
    fun load(): List<T> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return List(array.length()) { read(array.getJSONObject(it)) }
    }

    @Synchronized
    fun save(items: Collection<T>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONArray(items.map(write)).toString())
        tmp.renameTo(file)
    }
}
