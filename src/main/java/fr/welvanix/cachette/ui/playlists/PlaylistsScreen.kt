/*
 * Shows the playlists from container.playlists as a scrolling list, with a header that opens a
 * creation dialog, a hint when the list is empty, and one row per playlist whose delete action
 * asks for confirmation. Two pieces of local state drive the dialogs: showCreate, and
 * pendingDelete, which holds the id awaiting confirmation. Creation goes through
 * CreatePlaylistConfirm and deletion through deletePlaylist, both using a coroutine scope tied to
 * this composition.
 */
package fr.welvanix.cachette.ui.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.Playlist
import kotlinx.coroutines.launch

@Composable
fun PlaylistsScreen(
    container: AppContainer,
    onOpen: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new list recomposes the
    // screen.
    val playlists by container.playlists.playlists.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var showCreate by remember { mutableStateOf(false) }
    // A non-null id means the delete dialog is shown for that playlist, and resetting it to null
    // hides the dialog.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { PlaylistsHeader(playlists = playlists, onCreateClick = { showCreate = true }) }

        if (playlists.isEmpty()) {
            item { EmptyPlaylistsHint() }
        }

        // Keying by id keeps each row's state with its playlist when items move or are removed;
        // ids must be unique, because LazyColumn rejects duplicate keys.
        items(playlists, key = { it.id }) { playlist: Playlist ->
            PlaylistItem(
                playlist = playlist,
                onOpen = onOpen,
                onDelete = { pendingDelete = it },
            )
        }
    }

    if (showCreate) {
        // The name is remembered inside the if, so it is dropped when the dialog closes and starts
        // empty each time it reopens.
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                CreatePlaylistConfirm(scope, container, name, onDismiss = { showCreate = false })
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { CancelLabel() } },
            title = { NewPlaylistTitle() },
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    placeholder = { PlaylistNamePlaceholder() },
                    singleLine = true,
                )
            },
        )
    }

    pendingDelete?.let { id ->
        val playlistName = container.playlists.playlist(id)?.name ?: ""
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deletePlaylist(container, id) }
                    pendingDelete = null
                }) { DeleteLabel() }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { CancelLabel() } },
            title = { Text("Supprimer « $playlistName » ?") },
            text = { DeletePlaylistWarning() },
        )
    }
}
