package fr.welvanix.cachette.ui.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.offline.OfflineState
import fr.welvanix.cachette.ui.components.Artwork
import fr.welvanix.cachette.ui.components.TitleLines

/**
 * One stored or transferring entry: its progress and the controls that its state allows (pause,
 * resume, cancel, retry, remove), and a menu with the playlist and audio-only actions.
 */
@Composable
fun EntryRow(
    entry: MediaEntry,
    downloadState: OfflineState?,
    originLabel: String?,
    onPlay: () -> Unit,
    onPlayAudio: () -> Unit,
    hasLyrics: Boolean,
    onLyricsChanged: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onDownloadAll: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    // A copy that finished or went away may have brought or taken its lyrics: the store is asked
    // again on that change only, so that its cached answer serves the row's other compositions.
    val complete = downloadState?.isComplete
    val shownComplete = remember { mutableStateOf(complete) }
    LaunchedEffect(complete) {
        if (complete != shownComplete.value) {
            shownComplete.value = complete
            onLyricsChanged()
        }
    }
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onPlay),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Artwork(entry.coverUrl, entry.title, entry.mediaKind, Modifier.size(44.dp))
                TitleLines(
                    entry.title,
                    listOfNotNull(entry.source.label, originLabel, "paroles".takeIf { hasLyrics }).joinToString(" · "),
                    Modifier.weight(1f).padding(horizontal = 10.dp),
                )
                when {
                    downloadState == null || downloadState.isComplete -> IconButton(onClick = onRemove) {
                        Icon(Icons.Rounded.Delete, contentDescription = "Supprimer")
                    }
                    downloadState.failed -> IconButton(onClick = onDownload) {
                        Icon(Icons.Rounded.Refresh, contentDescription = "Réessayer")
                    }
                    downloadState.paused -> IconButton(onClick = onResume) {
                        Icon(Icons.Rounded.PlayArrow, contentDescription = "Reprendre")
                    }
                    else -> IconButton(onClick = onPause) { Icon(Icons.Rounded.Pause, contentDescription = "Pause") }
                }
                if (downloadState != null && !downloadState.isComplete) {
                    IconButton(onClick = onCancel) { Icon(Icons.Rounded.Close, contentDescription = "Annuler") }
                }
                Box {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "Plus") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Ajouter à une playlist") }, onClick = { menu = false; onAddToPlaylist() })
                        DropdownMenuItem(text = { Text("Télécharger ses playlists") }, onClick = { menu = false; onDownloadAll() })
                        if (entry.localAudioPath != null || entry.localPath != null) {
                            DropdownMenuItem(text = { Text("Lire l'audio seul") }, onClick = { menu = false; onPlayAudio() })
                        }
                    }
                }
            }
            if (downloadState != null && !downloadState.isComplete) {
                LinearProgressIndicator(
                    progress = ProgressFraction(downloadState),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
        }
    }
}
