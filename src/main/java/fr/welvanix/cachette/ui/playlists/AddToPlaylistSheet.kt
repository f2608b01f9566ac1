package fr.welvanix.cachette.ui.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry

/**
 * Adds [entry] to a playlist picked from the list, or to a new one named here. An entry that is
 * not in the library yet (a radio station, a catalog file) joins it first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistSheet(
    container: AppContainer,
    entry: MediaEntry,
    onDismiss: () -> Unit,
    notify: (String) -> Unit,
) {
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val name = remember { mutableStateOf("") }
    fun addTo(playlistId: String, playlistName: String) {
        if (container.library.entries.value.none { it.id == entry.id }) container.library.add(entry)
        val added = container.playlists.add(playlistId, entry.id)
        notify(if (added) "Ajouté à « $playlistName »" else "Déjà dans « $playlistName »")
        onDismiss()
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp)) {
            Text("Ajouter « ${entry.title} » à…", style = MaterialTheme.typography.titleMedium)
            playlists.forEach { playlist ->
                Text(
                    playlist.name,
                    Modifier.fillMaxWidth().clickable { addTo(playlist.id, playlist.name) }.padding(vertical = 12.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    placeholder = { PlaylistNamePlaceholder() },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = { container.playlists.create(name.value)?.let { addTo(it.id, it.name) } },
                    enabled = name.value.isNotBlank(),
                ) { Text("Créer") }
            }
        }
    }
}
