package fr.welvanix.cachette.offline

import org.json.JSONObject

/** Transfer state of one entry's stored copy; [url] is where the bytes come from. */
data class OfflineState(
    val url: String,
    val bytes: Long = 0,
    val totalBytes: Long = -1,
    val paused: Boolean = false,
    val failed: Boolean = false,
    val isComplete: Boolean = false,
) {
    val percent: Int get() = when {
        isComplete -> 100
        totalBytes > 0 -> (bytes * 100 / totalBytes).toInt()
        else -> 0
    }

    /** Queued or transferring: neither stored, paused nor failed. */
    val isActive: Boolean get() = !isComplete && !paused && !failed

    fun toJson(id: String): JSONObject = JSONObject().put("id", id).put("url", url).put("bytes", bytes)
        .put("totalBytes", totalBytes).put("paused", paused).put("failed", failed).put("complete", isComplete)

    companion object {
        fun fromJson(o: JSONObject): Pair<String, OfflineState> = o.getString("id") to OfflineState(
            url = o.getString("url"),
            bytes = o.getLong("bytes"),
            totalBytes = o.getLong("totalBytes"),
            paused = o.getBoolean("paused"),
            failed = o.getBoolean("failed"),
            isComplete = o.getBoolean("complete"),
        )
    }
}
