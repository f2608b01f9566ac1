package fr.welvanix.cachette.offline

import fr.welvanix.cachette.library.toFileName
import fr.welvanix.cachette.model.JsonFile
import fr.welvanix.cachette.model.MediaEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Stored copies of remote entries, fetched over HTTP into [dir] a few at a time. States are kept
 * in a file beside them, so a restart still knows what is stored; a transfer that was running
 * comes back paused and resumes from the bytes already on disk.
 */
class DownloadStore(private val dir: File, private val scope: CoroutineScope) {
    private val json = JsonFile(File(dir, "downloads.json"), OfflineState::fromJson) { (id, s) -> s.toJson(id) }
    private val _states = MutableStateFlow(
        json.load().associate { (id, s) -> id to if (s.isActive) s.copy(paused = true) else s },
    )
    val states: StateFlow<Map<String, OfflineState>> = _states.asStateFlow()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val slots = Semaphore(3)

    /** The finished copy of [id], or null while there is none. */
    fun completedFile(id: String): File? = file(id).takeIf { _states.value[id]?.isComplete == true && it.isFile }

    fun download(entry: MediaEntry) {
        if (!entry.isRemote || _states.value[entry.id]?.isComplete == true) return
        start(entry.id, entry.uri)
    }

    fun enqueue(list: List<MediaEntry>) = list.forEach(::download)

    /** Stops the transfer; its job stays mapped until it ends, so that a resume waits for it. */
    fun pause(id: String) {
        jobs[id]?.cancel()
        change { it.edit(id) { s -> if (s.isComplete) s else s.copy(paused = true) } }
    }

    fun resume(id: String) {
        val state = _states.value[id] ?: return
        if (!state.isComplete) start(id, state.url)
    }

    /** Stops the transfer and drops what it fetched. */
    fun cancel(id: String) = remove(id)

    fun remove(id: String) {
        jobs.remove(id)?.cancel()
        file(id).delete()
        change { it - id }
    }

    fun removeAll() {
        jobs.keys.toList().forEach { jobs.remove(it)?.cancel() }
        _states.value.keys.forEach { file(it).delete() }
        change { emptyMap() }
    }

    fun cacheSizeBytes(): Long = _states.value.keys.sumOf { file(it).length() }

    private fun file(id: String) = File(dir, id.toFileName())

    private fun start(id: String, url: String) {
        val stopping = jobs[id]
        if (stopping?.isActive == true) return
        change { it + (id to (it[id] ?: OfflineState(url)).copy(paused = false, failed = false)) }
        // A paused job may still write its last chunk: the resumed one counts the bytes after it.
        val job = scope.launch(Dispatchers.IO) {
            stopping?.join()
            slots.withPermit { transfer(id, url) }
        }
        jobs[id] = job
        job.invokeOnCompletion { jobs.remove(id, job) }
    }

    private suspend fun transfer(id: String, url: String) {
        val file = file(id)
        try {
            dir.mkdirs()
            val have = if (file.exists()) file.length() else 0L
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val append = code == 206
            var bytes = if (append) have else 0L
            val total = connection.contentLengthLong.let { if (it >= 0) bytes + it else -1L }
            connection.inputStream.use { input ->
                FileOutputStream(file, append).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        bytes += n
                        change(persist = false) { it.edit(id) { s -> s.copy(bytes = bytes, totalBytes = total) } }
                    }
                }
            }
            if (total >= 0 && bytes < total) throw IOException("transfert incomplet")
            change { it.edit(id) { s -> s.copy(bytes = bytes, totalBytes = bytes, isComplete = true) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            change { it.edit(id) { s -> s.copy(failed = true) } }
        }
    }

    private fun Map<String, OfflineState>.edit(id: String, transform: (OfflineState) -> OfflineState) =
        get(id)?.let { this + (id to transform(it)) } ?: this

    // One change at a time, so that the file is written in the order of the changes.
    @Synchronized
    private fun change(persist: Boolean = true, transform: (Map<String, OfflineState>) -> Map<String, OfflineState>) {
        _states.update(transform)
        if (persist) json.save(_states.value.toList())
    }
}
