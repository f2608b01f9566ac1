/*
 * Builds the offline-storage screen from two flows: the library entries and the per-entry download
 * states. Entries that have a download state, and every recording, form the list, with a storage
 * summary card on top and one row per entry. Row callbacks go straight to the container's
 * downloads, player and lyrics services. Deleting a recording and clearing everything each go
 * through a confirmation dialog driven by local state. The cache size is recomputed on the IO
 * dispatcher whenever the states or the set of recordings change.
 */
package fr.welvanix.cachette.ui.offline

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.components.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stored downloads and recordings, with a storage summary.
 */
@Composable
fun DownloadsScreen(
    container: AppContainer,
    title: String?,
    onPlay: (list: List<MediaEntry>, startIndex: Int) -> Unit,
    onAddToPlaylist: (MediaEntry) -> Unit,
    contentPadding: PaddingValues,
) {
    // Collected with lifecycle awareness, so each new emission of either flow recomposes the
    // screen and reruns the filter below.
    val library by container.library.entries.collectAsStateWithLifecycle()
    val states by container.downloads.states.collectAsStateWithLifecycle()
    var confirmClear by remember { mutableStateOf(false) }
    // A non-null value here is what shows the recording-delete dialog; setting it back to null
    // closes the dialog.
    var pendingRecordingDelete by remember { mutableStateOf<MediaEntry?>(null) }
    val context = LocalContext.current
    // Scope tied to this composition; the suspend library delete runs in it.
    val scope = rememberCoroutineScope()
    // Computed off the main thread.
    var cacheSize by remember { mutableLongStateOf(0L) }

    // Keyed on both inputs, so filtering and sorting only rerun when one of them changes. The
    // Boolean key sorts false before true, so active entries come first, and the stable sort keeps
    // the others in order. Example: A (idle), B (active), C (recording, no state) gives B, A, C.
    val list = remember(library, states) {
        library
            .filter { states[it.id] != null || it.source == SourceKind.RECORDING }
            // Active transfers first, then the rest in library order.
            .sortedBy { states[it.id]?.isActive != true }
    }
    // Recordings count as stored even without any download state. Example: 2 completed downloads,
    // 1 active download and 1 recording give storedCount 3 and activeCount 1.
    val storedCount = list.count { states[it.id]?.isComplete == true || it.source == SourceKind.RECORDING }
    val activeCount = list.count { states[it.id]?.isActive == true }
    // Not remembered, so this is a new list on every recomposition. Lists compare by content, so
    // the effect below only restarts when the recordings actually change.
    val recordings = list.filter { it.source == SourceKind.RECORDING }

    // A key change cancels the running computation and starts a new one. cacheSize keeps its
    // previous value, initially 0, until the new result arrives.
    LaunchedEffect(states, recordings) {
        cacheSize = withContext(Dispatchers.IO) { cacheTotalBytes(container, recordings) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = contentPadding,
    ) {
        // The summary card is always the first item, so it still shows when the list is empty.
        item {
            StorageCard(
                cacheSize = cacheSize,
                completed = storedCount,
                running = activeCount,
                onClear = { confirmClear = true },
            )
            Spacer(Modifier.height(6.dp))
        }

        if (list.isEmpty()) {
            item { EmptyOffline() }
        }

        // Keying rows by id keeps each row's state when entries move, for example when a transfer
        // becomes active and jumps to the top. Ids must be unique within the list, because
        // LazyColumn rejects duplicate keys.
        items(list, key = { it.id }) { entry ->
            EntryRow(
                entry = entry,
                downloadState = states[entry.id],
                originLabel = title,
                onPlay = { onPlay(list, list.indexOf(entry)) },
                onPlayAudio = {
                    container.player.playLocalAudioTrack(
                        audioPath = entry.localAudioPath ?: entry.localPath ?: "",
                        title = entry.title,
                        artist = entry.info,
                    )
                },
                hasLyrics = container.lyrics.hasAny(entry),
                onLyricsChanged = { container.lyrics.changed(entry.id) },
                onAddToPlaylist = { onAddToPlaylist(entry) },
                onDownload = { container.downloads.download(entry) },
                onDownloadAll = {
                    container.downloads.enqueue(container.entriesVm.withPlaylistContext(entry))
                },
                onPause = { container.downloads.pause(entry.id) },
                onResume = { container.downloads.resume(entry.id) },
                onCancel = { container.downloads.cancel(entry.id) },
                onRemove = {
                    if (entry.source == SourceKind.RECORDING) {
                        // Recordings exist nowhere else: confirm before deleting.
                        pendingRecordingDelete = entry
                    } else {
                        // Other entries can be fetched again, so they are removed without asking.
                        container.downloads.remove(entry.id)
                    }
                },
            )
        }
    }

    // The entry is captured as target, so the launched delete still has it after the state is
    // cleared.
    pendingRecordingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingRecordingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingRecordingDelete = null
                    scope.launch {
                        // delete returns an error message or null; null produces the success
                        // toast.
                        val error = container.library.delete(target)
                        Toast.makeText(context, error ?: "Enregistrement supprimé", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRecordingDelete = null }) { Text("Annuler") }
            },
            title = { Text("Supprimer définitivement ?") },
            text = {
                Text(
                    "« ${target.title} » sera effacé de l'appareil. Cette action est " +
                        "définitive : un enregistrement ne se retélécharge pas.",
                )
            },
        )
    }

    // removeAll runs before the flag is reset, and the dialog disappears on the next
    // recomposition.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    container.downloads.removeAll()
                    confirmClear = false
                }) { Text("Tout effacer") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Annuler") } },
            title = { Text("Effacer les téléchargements ?") },
            text = { Text("Les fichiers stockés et les téléchargements en cours seront supprimés.") },
        )
    }
}

/**
 * Shows the total cache size and a count line. Example: completed 3 and running 1 give "3
 * élément(s) disponibles sans réseau · 1 en cours". The clear button appears only when something
 * is stored or still running.
 */
@Composable
internal fun StorageCard(cacheSize: Long, completed: Int, running: Int, onClear: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this column all the width the clear button leaves, pushing the button
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(formatBytes(cacheSize), style = MaterialTheme.typography.headlineMedium)
                val detail = buildString {
                    append("$completed élément(s) disponibles sans réseau")
                    if (running > 0) append(" · $running en cours")
                }
                Text(detail, style = MaterialTheme.typography.bodyMedium)
            }
            if (completed > 0 || running > 0) {
                TextButton(onClick = onClear) { Text("Tout effacer") }
            }
        }
    }
}

/**
 * Placeholder shown as the only item after the card when no entry has a download state and there
 * are no recordings.
 */
@Composable
private fun EmptyOffline() {
    Box(Modifier.fillMaxWidth().padding(vertical = 56.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Rounded.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.size(12.dp))
            Text("Rien de mis de côté", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(6.dp))
            Text(
                "Appuyez sur l'icône de téléchargement d'un média distant pour le garder hors connexion.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
