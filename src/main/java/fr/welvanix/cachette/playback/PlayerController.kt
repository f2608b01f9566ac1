package fr.welvanix.cachette.playback

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.offline.DownloadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/** What the mini player and the now-playing sheet show; idle when nothing is loaded. */
data class PlayerUiState(
    val mediaId: String? = null,
    val title: String = "",
    val subtitle: String = "",
    val coverUrl: String? = null,
    val isPlaying: Boolean = false,
    val durationMs: Long = 0,
    val queueIndex: Int = 0,
    val queueSize: Int = 0,
) {
    val isIdle: Boolean get() = mediaId == null
}

/** The app's one player, over Media3's ExoPlayer; the queue is the list last given to [play]. */
class PlayerController(context: Context, private val downloads: DownloadStore) {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()
    private val _position = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _position.asStateFlow()
    private val handler = Handler(player.applicationLooper)
    private val tick = object : Runnable {
        override fun run() {
            _position.value = player.currentPosition
            if (player.isPlaying) handler.postDelayed(this, 500)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = refresh()

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handler.removeCallbacks(tick)
                if (isPlaying) handler.post(tick)
            }
        })
    }

    /** Plays [list] from [index]; an entry with a stored copy plays from that file. */
    fun play(list: List<MediaEntry>, index: Int) {
        if (list.isEmpty()) return
        player.setMediaItems(list.map(::toItem), index.coerceIn(list.indices), 0)
        start()
    }

    fun playLocalAudioTrack(audioPath: String, title: String, artist: String?) {
        val item = MediaItem.Builder()
            .setMediaId(audioPath)
            .setUri(Uri.fromFile(File(audioPath)))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist).build())
            .build()
        player.setMediaItem(item)
        start()
    }

    fun togglePlayPause() {
        if (player.playWhenReady) {
            player.pause()
        } else {
            if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
            player.play()
        }
        refresh()
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs.coerceAtLeast(0))
        refresh()
    }

    fun skipTo(index: Int) {
        if (index in 0 until player.mediaItemCount) player.seekTo(index, 0)
        refresh()
    }

    fun skipBy(amountMs: Long) = seekTo(player.currentPosition + amountMs)

    fun next() {
        player.seekToNextMediaItem()
        refresh()
    }

    fun previous() {
        player.seekToPrevious()
        refresh()
    }

    fun stop() {
        player.stop()
        player.clearMediaItems()
        refresh()
    }

    private fun start() {
        player.prepare()
        player.play()
        refresh()
    }

    private fun toItem(entry: MediaEntry): MediaItem {
        val stored = entry.localPath?.let(::File)?.takeIf { it.isFile } ?: downloads.completedFile(entry.id)
        return MediaItem.Builder()
            .setMediaId(entry.id)
            .setUri(stored?.let(Uri::fromFile) ?: Uri.parse(entry.uri))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(entry.title)
                    .setArtist(entry.subtitle)
                    .setArtworkUri(entry.coverUrl?.let(Uri::parse))
                    .build(),
            )
            .build()
    }

    private fun refresh() {
        val item = player.currentMediaItem
        val metadata = item?.mediaMetadata
        _state.value = PlayerUiState(
            mediaId = item?.mediaId,
            title = metadata?.title?.toString().orEmpty(),
            subtitle = metadata?.artist?.toString().orEmpty(),
            coverUrl = metadata?.artworkUri?.toString(),
            isPlaying = item != null && player.playWhenReady,
            durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            queueIndex = player.currentMediaItemIndex,
            queueSize = player.mediaItemCount,
        )
        _position.value = player.currentPosition
    }
}
