/*
 * Lists every library entry together with its download state, recomposing when either
 * container.library.entries or container.downloads.states emits. An empty library shows a centred
 * hint pointing to the Sources tab. Taps go to onPlay with the whole list, download and removal go
 * straight to container.downloads, and long presses go to onLongPress.
 */
package fr.welvanix.cachette.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.ui.components.MediaRow

/** Every library entry: a tap plays the list from that entry, a long press offers the playlists. */
@Composable
fun LibraryScreen(
    container: AppContainer,
    currentMediaId: String?,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    onLongPress: (MediaEntry) -> Unit,
    contentPadding: PaddingValues,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val entries by container.library.entries.collectAsStateWithLifecycle()
    val offlineStates by container.downloads.states.collectAsStateWithLifecycle()
    // In the empty case the padding is applied around the hint, while the list below takes it as
    // contentPadding instead.
    if (entries.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(contentPadding).padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                "La bibliothèque est vide. Ajoutez des médias depuis l'onglet Sources.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Returning early means the list and its collectors' results are not used until there is
        // at least one entry.
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Rows are keyed by id. Tapping the third row calls onPlay(entries, 2), so playback covers
        // the whole list starting there. Download calls downloads.download directly, with no
        // library.add, since the entry already comes from the library.
        itemsIndexed(entries, key = { _, entry -> entry.id }) { index, entry ->
            MediaRow(
                entry = entry,
                downloadState = offlineStates[entry.id],
                isCurrent = entry.id == currentMediaId,
                onClick = { onPlay(entries, index) },
                onDownload = { container.downloads.download(entry) },
                onRemove = { container.downloads.remove(entry.id) },
                onLongClick = { onLongPress(entry) },
            )
        }
    }
}
