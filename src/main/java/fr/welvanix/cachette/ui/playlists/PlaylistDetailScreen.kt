/*
 * Shows one playlist by looking up `playlistId` in the playlists flow and matching its entry ids
 * against the library entries. It then draws a top bar, a play-all button when there are tracks,
 * and either an empty-state message or a lazy list of tracks. Playback goes back to the caller
 * through `onPlay` as the resolved track list plus a start index. Download and removal actions are
 * sent straight to `container`'s downloads and playlists objects. Because all three flows are
 * collected as state, any emission recomposes the screen.
 */
package fr.welvanix.cachette.ui.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.ui.components.MediaRow
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    container: AppContainer,
    playlistId: String,
    currentMediaId: String?,
    onBack: () -> Unit,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    contentPadding: PaddingValues
) {
    // Flows are collected only while the lifecycle is at least STARTED, and each new value
    // triggers recomposition.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val entries by container.library.entries.collectAsStateWithLifecycle()
    val offlineStates by container.downloads.states.collectAsStateWithLifecycle()
    // Launched work belongs to this composition and is cancelled if the screen leaves it.
    val scope = rememberCoroutineScope()

    // When no playlist matches, for example after it is deleted, `playlist` is null, the title
    // falls back to "Playlist" and `tracks` is empty.
    val playlist = playlists.firstOrNull { it.id == playlistId }
    // Resolve the playlist's entry ids against the library, skipping ids no longer present.
    val tracks = remember(playlist, entries) {
        // Order follows `entryIds`: with ids [a, x, b] and only a and b in the library, the result
        // is [a, b]. Each id is a linear search over `entries`.
        playlist?.entryIds?.mapNotNull { id -> entries.firstOrNull { it.id == id } }.orEmpty()
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(playlist?.name ?: "Playlist", maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                }
            }
        )

        if (tracks.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // Play-all always starts at index 0 of the resolved list.
                Button(onClick = { onPlay(tracks, 0) }) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Tout lire")
                }
            }
        }

        // This branch also covers a missing playlist, not only one with no ids.
        if (tracks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Cette playlist est vide. Appuyez longuement sur un m\u00e9dia de la biblioth\u00e8que pour l'y ajouter.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Item keys are entry ids, so each id must appear only once in `tracks`.
                items(tracks, key = { it.id }) { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MediaRow(
                            entry = entry,
                            downloadState = offlineStates[entry.id],
                            isCurrent = entry.id == currentMediaId,
                            onClick = { onPlay(tracks, tracks.indexOf(entry)) },
                            onDownload = { container.downloads.download(entry) },
                            onRemove = { container.downloads.remove(entry.id) },
                            modifier = Modifier.weight(1f)
                        )
                        // Removal runs in a coroutine so the click returns at once. The row
                        // disappears only when the playlists flow emits the updated playlist.
                        IconButton(onClick = {
                            scope.launch { container.playlists.remove(playlistId, entry.id) }
                        }) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "Retirer de la playlist",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
