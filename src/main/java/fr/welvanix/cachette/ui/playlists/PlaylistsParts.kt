package fr.welvanix.cachette.ui.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.Playlist
import fr.welvanix.cachette.ui.components.TitleLines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun PlaylistsHeader(playlists: List<Playlist>, onCreateClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Playlists", style = MaterialTheme.typography.headlineSmall)
            Text("${playlists.size} playlist(s)", style = MaterialTheme.typography.labelMedium)
        }
        IconButton(onClick = onCreateClick) { Icon(Icons.Default.Add, contentDescription = "Nouvelle playlist") }
    }
}

@Composable
internal fun EmptyPlaylistsHint() {
    Text(
        "Aucune playlist. Créez-en une avec le bouton +.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun PlaylistItem(playlist: Playlist, onOpen: (String) -> Unit, onDelete: (String) -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable { onOpen(playlist.id) },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            TitleLines(playlist.name, "${playlist.entryIds.size} titre(s)", Modifier.weight(1f))
            IconButton(onClick = { onDelete(playlist.id) }) {
                Icon(Icons.Default.Delete, contentDescription = "Supprimer ${playlist.name}")
            }
        }
    }
}

/** Creates the playlist from the typed name and closes the dialog; a blank name creates nothing. */
@Composable
internal fun CreatePlaylistConfirm(
    scope: CoroutineScope,
    container: AppContainer,
    name: MutableState<String>,
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = {
            scope.launch { withContext(Dispatchers.IO) { container.playlists.create(name.value) } }
            onDismiss()
        },
        enabled = name.value.isNotBlank(),
    ) { Text("Créer") }
}

@Composable
internal fun CancelLabel() = Text("Annuler")

@Composable
internal fun NewPlaylistTitle() = Text("Nouvelle playlist")

@Composable
internal fun PlaylistNamePlaceholder() = Text("Nom de la playlist")

@Composable
internal fun DeleteLabel() = Text("Supprimer")

@Composable
internal fun DeletePlaylistWarning() = Text("La playlist sera supprimée ; ses médias restent dans la bibliothèque.")

internal suspend fun deletePlaylist(container: AppContainer, id: String) =
    withContext(Dispatchers.IO) { container.playlists.delete(id) }
