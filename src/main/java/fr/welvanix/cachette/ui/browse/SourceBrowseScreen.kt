/*
 * Shows one source's media as a filterable list in which each row can be downloaded or removed, or
 * either added to a multi-selection or played. The library entries and download states flow in as
 * state, and a chain of remembered derivations narrows them: first to the source, then to the
 * chosen subtitle, then to the rows that can be selected. Row taps, the select-all button and the
 * bottom bar all write the same `selection` set of ids, which the bar finally turns into download
 * requests.
 */
package fr.welvanix.cachette.ui.browse

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.ui.components.MediaRow

/**
 * Navigue dans les contenus d'une source précise, avec une icône de
 * téléchargement par élément et une sélection multiple.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceBrowseScreen(
    container: AppContainer,
    source: SourceKind,
    currentMediaId: String?,
    onBack: () -> Unit,
    onPlay: (List<MediaEntry>, Int) -> Unit,
    contentPadding: PaddingValues
) {
    // Both flows are collected only while the lifecycle is active, and each emission recomposes
    // the screen and invalidates the `remember` blocks keyed on it.
    val entries by container.library.entries.collectAsStateWithLifecycle()
    val downloadStates by container.downloads.states.collectAsStateWithLifecycle()

    val sourceEntries = remember(entries, source) {
        entries.filter { it.source == source }
    }
    // Subtitles are deduplicated and then sorted in natural `String` order, so entries subtitled
    // "B", "A", "B" give the chip list ["A", "B"].
    val subtitles = remember(sourceEntries) {
        sourceEntries.map { it.subtitle }.distinct().sorted()
    }
    // The subtitle filter is saveable, so it survives recreation, while `selection` below uses
    // plain `remember` and is reset to empty.
    var selectedSubtitle by rememberSaveable { mutableStateOf<String?>(null) }
    val visibleEntries = remember(sourceEntries, selectedSubtitle) {
        // Null means no filter. A saved subtitle that no longer matches any entry leaves this list
        // empty, and the screen then shows the empty message.
        if (selectedSubtitle == null) sourceEntries
        else sourceEntries.filter { it.subtitle == selectedSubtitle }
    }

    var selection by remember { mutableStateOf(setOf<String>()) }
    // Seules les entrées distantes non encore téléchargées peuvent être sélectionnées.
    val selectable = remember(visibleEntries, downloadStates) {
        visibleEntries.filter { entry ->
            entry.isRemote && downloadStates[entry.id]?.isComplete != true
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(source.label) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (selectable.isNotEmpty()) {
                        TextButton(onClick = {
                            selection = if (selection.size == selectable.size) emptySet() else selectable.map { it.id }.toSet()
                        }) {
                            Text(if (selection.size == selectable.size) "Aucun" else "Tout")
                        }
                    }
                }
            )

            // Filtre par sous-titre.
            if (subtitles.size > 1) {
                // The chip row appears only when the source has at least two distinct subtitles.
                // With a single subtitle, the filter would not change the list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = selectedSubtitle == null,
                        onClick = { selectedSubtitle = null },
                        label = { Text("Tout") }
                    )
                    subtitles.forEach { subtitle ->
                        FilterChip(
                            selected = selectedSubtitle == subtitle,
                            onClick = { selectedSubtitle = subtitle },
                            label = { Text(subtitle) }
                        )
                    }
                }
            }

            // The empty message covers both a source with no entries and a subtitle filter that
            // matches nothing.
            if (visibleEntries.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Aucun contenu pour cette source. Ajoutez-en depuis l'écran Sources.",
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
                    items(visibleEntries, key = { it.id }) { entry ->
                        val state = downloadStates[entry.id]
                        // This repeats the `selectable` rule for each row, so the tap behaviour
                        // agrees with the select-all count.
                        val selectableEntry = entry.isRemote && state?.isComplete != true
                        MediaRow(
                            entry = entry,
                            downloadState = state,
                            isCurrent = entry.id == currentMediaId,
                            onClick = {
                                if (selectableEntry) {
                                    // Set minus and plus build a new set, and assigning that new
                                    // value to the state is what triggers recomposition.
                                    selection = if (entry.id in selection) selection - entry.id
                                    else selection + entry.id
                                } else {
                                    // Lecture de la liste affichée.
                                    onPlay(visibleEntries, visibleEntries.indexOf(entry))
                                }
                            },
                            onDownload = { container.downloads.download(entry) },
                            onRemove = { container.downloads.remove(entry.id) },
                            selected = if (selectableEntry) entry.id in selection else null
                        )
                    }
                    // This leaves 120 dp of empty space after the last row, so the final entries
                    // can scroll above the overlaid selection bar.
                    item { Spacer(Modifier.height(120.dp)) }
                }
            }
        }

        // The bar is drawn inside the outer `Box` on top of the list and aligned to the bottom,
        // and it receives the current selection count.
        SelectionBar(
            count = selection.size,
            actionLabel = "Télécharger",
            actionDestructive = false,
            onClear = { selection = emptySet() },
            onAction = {
                val toDownload = sourceEntries.filter { it.id in selection }
                toDownload.forEach { container.downloads.download(it) }
                selection = emptySet()
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(contentPadding)
        )
    }
}
