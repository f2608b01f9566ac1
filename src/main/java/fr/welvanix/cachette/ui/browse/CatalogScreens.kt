/*
 * Provides the two catalog screens. CatalogBrowseScreen keeps the query, a loading flag and the
 * last search Result in remembered state, runs the search in a coroutine bound to the composition,
 * and hands a tapped CatalogItem to onOpen. CatalogItemScreen reads its item from
 * container.openedCatalogItem, so that must be set before navigating to it. It loads the item's
 * files once per item and lets the user play, add or download them, with progress taken from
 * container.downloads.states.
 */
package fr.welvanix.cachette.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.sources.CatalogId
import fr.welvanix.cachette.sources.CatalogItem
import fr.welvanix.cachette.ui.components.Artwork
import fr.welvanix.cachette.ui.components.MediaRow
import fr.welvanix.cachette.ui.components.TitleLines
import kotlinx.coroutines.launch

/** Searches the catalog [id]; a tap on a result opens it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogBrowseScreen(
    container: AppContainer,
    id: CatalogId,
    onBack: () -> Unit,
    onOpen: (CatalogItem) -> Unit,
    padding: PaddingValues,
) {
    // Coroutines from this scope are cancelled when the screen leaves composition, so a search
    // still pending at that point never writes its result.
    val scope = rememberCoroutineScope()
    // This is plain remember, so the query and results do not survive the screen being recreated.
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Null means no search has run yet; otherwise it holds the last search, whether it succeeded
    // or failed.
    var result by remember { mutableStateOf<Result<List<CatalogItem>>?>(null) }
    Column(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
        TopAppBar(
            title = { Text(id.label) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
            },
        )
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Rechercher") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // loading is set before launching, so the button is disabled at once and a second
            // search cannot start while one is running.
            Button(
                onClick = {
                    loading = true
                    scope.launch {
                        // search returns a Result instead of throwing, so loading is always reset.
                        // Each search replaces the previous result.
                        result = container.archive.search(query)
                        loading = false
                    }
                },
                enabled = query.isNotBlank() && !loading,
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Chercher") }
        }
        // items is null both before any search and after a failure; the when below tells those
        // cases apart first.
        val items = result?.getOrNull()
        // The order matters: loading is checked first, so a new search hides the previous list
        // behind the spinner until it finishes.
        when {
            loading -> CircularProgressIndicator(Modifier.padding(32.dp).align(Alignment.CenterHorizontally))
            result == null -> Text("Cherchez un titre ou un auteur.", Modifier.padding(16.dp))
            result?.isFailure == true -> Text("Recherche impossible : vérifiez la connexion.", Modifier.padding(16.dp))
            items != null && items.isEmpty() -> Text("Aucun résultat.", Modifier.padding(16.dp))
            items != null -> LazyColumn(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys must be unique within a result, so each identifier may appear only once per
                // search.
                items(items, key = { it.id }) { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(item) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Artwork(item.coverUrl, item.title, MediaKind.AUDIO, Modifier.size(44.dp))
                        TitleLines(item.title, item.creator, Modifier.padding(horizontal = 10.dp))
                    }
                }
            }
        }
    }
}

/**
 * The opened catalog item's audio files: a tap plays them from that file, each can be stored
 * offline, and "Ajouter" puts them all in the library.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogItemScreen(
    container: AppContainer,
    id: CatalogId,
    currentMediaId: String?,
    onBack: () -> Unit,
    notify: (String) -> Unit,
    padding: PaddingValues,
) {
    // The item comes from the container, not from the route; when it is null, only the "nothing
    // opened" message shows.
    val item = container.openedCatalogItem
    val offlineStates by container.downloads.states.collectAsStateWithLifecycle()
    // Keying on item resets files to null when another item is opened, which brings the spinner
    // back.
    var files by remember(item) { mutableStateOf<Result<List<MediaEntry>>?>(null) }
    LaunchedEffect(item) {
        // The effect reruns only when the item changes. onSuccess passes the list to
        // library.preview and returns the same Result, which is stored whether it succeeded or
        // failed.
        if (item != null) files = container.archive.files(item).onSuccess(container.library::preview)
    }
    Column(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
        TopAppBar(
            title = { Text(item?.title ?: id.label) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
            },
        )
        // entries is null while loading or after a failure; the files == null check below
        // separates the two.
        val entries = files?.getOrNull()
        // Once the entries == null branch is passed, entries is smart-cast to non-null for the
        // later branches.
        when {
            item == null -> Text("Aucun élément ouvert.", Modifier.padding(16.dp))
            files == null -> CircularProgressIndicator(Modifier.padding(32.dp).align(Alignment.CenterHorizontally))
            entries == null -> Text("Chargement impossible : vérifiez la connexion.", Modifier.padding(16.dp))
            entries.isEmpty() -> Text("Cet élément n'a aucun fichier audio.", Modifier.padding(16.dp))
            else -> {
                Text(item.creator, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelLarge)
                // Adds every file and then reports the count: three files give "3 fichier(s)
                // ajouté(s) à la bibliothèque".
                OutlinedButton(
                    onClick = {
                        entries.forEach(container.library::add)
                        notify("${entries.size} fichier(s) ajouté(s) à la bibliothèque")
                    },
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) { Text("Ajouter à la bibliothèque") }
                LazyColumn(
                    Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A tap plays the whole list starting from that index. Download first adds the
                    // entry to the library, then starts the download and notifies; remove passes
                    // only the id to the downloads.
                    itemsIndexed(entries, key = { _, entry -> entry.id }) { index, entry ->
                        MediaRow(
                            entry = entry,
                            downloadState = offlineStates[entry.id],
                            isCurrent = entry.id == currentMediaId,
                            onClick = { container.player.play(entries, index) },
                            onDownload = {
                                container.library.add(entry)
                                container.downloads.download(entry)
                                notify("Téléchargement de « ${entry.title} » lancé")
                            },
                            onRemove = { container.downloads.remove(entry.id) },
                        )
                    }
                }
            }
        }
    }
}
