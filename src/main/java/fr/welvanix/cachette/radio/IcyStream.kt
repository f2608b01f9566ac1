package fr.welvanix.cachette.radio

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.net.HttpURLConnection
import java.net.URL

/**
 * A radio stream opened with `Icy-MetaData: 1`: audio bytes and the ICY metadata blocks that the
 * server inserts every `icy-metaint` bytes are told apart.
 */
internal class IcyStream(url: String, timeoutMs: Int) : Closeable {
    private val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        setRequestProperty("Icy-MetaData", "1")
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
    }
    private val input = DataInputStream(BufferedInputStream(connection.inputStream))
    private val metaInt = connection.getHeaderFieldInt("icy-metaint", 0)
    private val buffer = ByteArray(8 * 1024)
    val hasMetadata: Boolean get() = metaInt > 0
    val contentType: String? get() = connection.contentType

    /**
     * Hands the audio up to the next metadata block to [audio], then reads that block; returns its
     * StreamTitle, or null when it holds none (or the stream has no metadata).
     */
    fun next(audio: (ByteArray, Int) -> Unit): String? {
        var left = if (hasMetadata) metaInt else buffer.size
        while (left > 0) {
            val n = input.read(buffer, 0, minOf(left, buffer.size))
            if (n < 0) throw EOFException()
            audio(buffer, n)
            left -= n
            if (!hasMetadata) return null
        }
        val length = input.read()
        if (length < 0) throw EOFException()
        if (length == 0) return null
        val block = ByteArray(length * 16)
        input.readFully(block)
        return TITLE.find(String(block, Charsets.UTF_8))?.groupValues?.get(1)?.trim()?.ifEmpty { null }
    }

    override fun close() {
        connection.disconnect()
    }

    private companion object {
        val TITLE = Regex("StreamTitle='(.*?)';")
    }
}
