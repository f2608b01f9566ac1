package fr.welvanix.cachette.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.offline.OfflineState
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.components.Artwork
import fr.welvanix.cachette.ui.components.TitleLines
import fr.welvanix.cachette.ui.components.formatDuration

/**
 * The full player: cover, seek bar, transport controls, the entry's playlist and offline actions,
 * and the queue read from [player], where a tap skips to that item.
 */
@Composable
fun NowPlayingScreen(
    state: PlayerUiState,
    position: Long,
    entry: MediaEntry?,
    offlineState: OfflineState?,
    player: ExoPlayer,
    onDismiss: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onSkipTo: (Int) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onStop: () -> Unit,
    onPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onDeleteDownload: () -> Unit,
) {
    val queue = remember(state.mediaId, state.queueSize) {
        (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title?.toString().orEmpty() }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss, content = nowPlayingCollapseIcon)
            Text("En cours de lecture", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (entry != null) {
                IconButton(onClick = onPlaylist, content = nowPlayingAddToPlaylistIcon)
                when {
                    offlineState?.isComplete == true -> IconButton(onClick = onDeleteDownload, content = nowPlayingOfflineIcon)
                    entry.isRemote && offlineState?.isActive != true ->
                        IconButton(onClick = onDownload, content = nowPlayingDownloadIcon)
                }
            }
        }
        Artwork(
            state.coverUrl,
            state.title,
            entry?.mediaKind ?: MediaKind.AUDIO,
            Modifier.fillMaxWidth(0.6f).aspectRatio(1f).align(Alignment.CenterHorizontally),
        )
        TitleLines(state.title, state.subtitle, Modifier.padding(vertical = 12.dp))
        if (state.durationMs > 0) {
            Slider(
                value = position.coerceIn(0, state.durationMs).toFloat(),
                onValueChange = { onSeek(it.toLong()) },
                valueRange = 0f..state.durationMs.toFloat(),
            )
            Row {
                Text(formatDuration(position), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                Text(formatDuration(state.durationMs), style = MaterialTheme.typography.labelMedium)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            IconButton(onClick = onPrevious, content = nowPlayingPreviousIcon)
            FilledIconButton(onClick = onPlayPause) {
                Icon(
                    if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Lecture",
                )
            }
            IconButton(onClick = onNext, content = nowPlayingNextIcon)
            IconButton(onClick = onStop, content = nowPlayingStopIcon)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(queue.size) { index ->
                Text(
                    "${index + 1}. ${queue[index]}",
                    Modifier.fillMaxWidth().clickable { onSkipTo(index) }.padding(vertical = 8.dp),
                    fontWeight = if (index == state.queueIndex) FontWeight.Bold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
