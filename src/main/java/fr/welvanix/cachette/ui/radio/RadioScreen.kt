/*
 * Shows a radio directory screen that loads stations by free-text search or as a popular list
 * filtered by genre, then lists them with actions to listen, record now, or wait for a given title
 * before recording. The query and genre feed load(), which replaces the station list. Each new
 * list restarts a background probe that fills in the current track for the first few stations.
 * Listening turns a station into a player entry through asEntry, and that entry's id is compared
 * with playingId to highlight the row. Recording is started and stopped through RecordingService,
 * and the banner and red record icons are drawn only from Recorder.status.
 */
package fr.welvanix.cachette.ui.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.radio.RADIO_GENRES
import fr.welvanix.cachette.radio.RadioStation
import fr.welvanix.cachette.radio.Recorder
import fr.welvanix.cachette.radio.RecordingService
import fr.welvanix.cachette.ui.components.Artwork
import fr.welvanix.cachette.ui.components.formatBytes
import fr.welvanix.cachette.ui.components.formatDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Recherche de radios, écoute et enregistrement, directement ou à la
 * "poursuite" d'un titre.
 *
 * L'enregistrement est délégué à [RecordingService] ; cet écran ne fait
 * que le décrire via [Recorder.status].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioScreen(
    container: AppContainer,
    playingId: String?,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // The composition's context is what RecordingService.start and stop receive from the row,
    // dialog and banner callbacks.
    val context = LocalContext.current
    // This scope is bound to the composition, so a pending load is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // banner can lag until the screen is visible again.
    val status by Recorder.status.collectAsStateWithLifecycle()

    // Query and genre use rememberSaveable and survive recreation, while the list, loading and
    // error use plain remember; after recreation LaunchedEffect(genre) reloads with the restored
    // values.
    var query by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var stations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    // Starts true so the very first frame shows the spinner before LaunchedEffect(genre) has run
    // load().
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Titre en cours par id de station — rempli en arrière-plan. */
    var nowPlaying by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    /** Station pour laquelle on demande le mot-clé de poursuite. */
    var pursuing by remember { mutableStateOf<RadioStation?>(null) }

    // Holding the job in state lets load() cancel an older request before starting a new one.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Called from LaunchedEffect(genre), from the keyboard Search action and from a tap on the
    // already selected chip.
    fun load() {
        loadJob?.cancel()
        loading = true
        error = null
        loadJob = scope.launch {
            // A blank or whitespace-only query lists popular stations for the current genre, where
            // null means no genre filter. Any other query goes to search and ignores the selected
            // genre.
            val result = if (query.isBlank()) container.radio.popular(genre)
            else container.radio.search(query)
            result.onSuccess {
                stations = it
                // An empty result becomes an error text, and since the when below checks error
                // before the list, the user sees "Aucune station" instead of an empty list. On
                // failure stations keeps its previous value, but the error still hides it.
                if (it.isEmpty()) error = "Aucune station"
            }.onFailure { error = it.message ?: "Annuaire indisponible" }
            // loading is reset on both success and failure. A new load cancels the pending one
            // first, so only the last request's response is shown.
            loading = false
        }
    }

    // This fires on first composition and on each genre change, so chip taps that change genre
    // reload through here and do not call load() themselves.
    LaunchedEffect(genre) { load() }

    // Sonde le titre en cours des premières stations, par lots de quatre.
    LaunchedEffect(stations) {
        // The effect restarts whenever the stations list changes, which cancels probes still
        // running for the old list and clears their titles.
        nowPlaying = emptyMap()
        // Up to PROBED_STATIONS stations are probed in groups of four. The four calls in a group
        // run concurrently, and the groups run one after another. For example, 30 stations give 12
        // probes in 3 groups, and titles appear on screen after each group.
        stations.take(PROBED_STATIONS).chunked(4).forEach { batch ->
            val found = batch.map { station ->
                async { station.id to container.radio.nowPlaying(station) }
            }.awaitAll()
            // Stations whose probe returned null are left out of the map, so their rows fall back
            // to the subtitle.
            nowPlaying = nowPlaying + found.mapNotNull { (id, title) ->
                title?.let { id to it }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = { Text("Radio") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
                }
            },
        )

        // now is remembered inside this branch, so it is reset when recording ends and the banner
        // leaves the composition. That also ends the ticker loop.
        if (status.isRecording) {
            var now by remember { mutableStateOf(0L) }
            // Keyed on startedAt so a new recording restarts the one-second tick.
            LaunchedEffect(status.startedAt) {
                while (true) {
                    now = System.currentTimeMillis()
                    delay(1000)
                }
            }
            // The code assumes status.station is non-null whenever isRecording is true. On the
            // first frame now is still 0, so now minus startedAt is negative and coerceAtLeast(0)
            // shows 0 elapsed.
            RecordingBanner(
                station = status.station!!,
                title = status.currentTitle,
                waitingFor = status.waitingFor,
                elapsedMs = (now - status.startedAt).coerceAtLeast(0),
                bytes = status.bytes,
                onStop = {
                    RecordingService.stop(context)
                    onMessage("Enregistrement versé dans la bibliothèque")
                },
            )
        }

        // Typing only edits query, and nothing is fetched until the keyboard Search action calls
        // load().
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text("France Info, Jazz, Radio Nova…") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            shape = MaterialTheme.shapes.large,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { load() }),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every chip first clears the query so load() uses the popular listing. If the tapped
            // chip is already selected, genre does not change and the effect would not fire, so
            // load() is called directly. For example, after searching while Populaires is
            // selected, tapping Populaires reloads popular(null).
            FilterChip(
                selected = genre == null,
                onClick = { query = ""; if (genre == null) load() else genre = null },
                label = { Text("Populaires") },
            )
            RADIO_GENRES.forEach { g ->
                FilterChip(
                    selected = genre == g,
                    onClick = { query = ""; if (genre == g) load() else genre = g },
                    label = { Text(g.replaceFirstChar { it.uppercase() }) },
                )
            }
        }

        Spacer(Modifier.size(8.dp))

        // Loading takes priority over an error, and an error takes priority over the list.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Box(
                Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    error!!,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Station ids are the item keys, so they must be unique within the list for
                // LazyColumn to accept them.
                items(stations, key = { it.id }) { station ->
                    val entry = station.asEntry()
                    StationRow(
                        station = station,
                        nowPlaying = nowPlaying[station.id],
                        playing = playingId == entry.id,
                        recording = status.station?.id == station.id,
                        onPlay = {
                            container.library.preview(listOf(entry))
                            container.player.play(listOf(entry), 0)
                        },
                        onRecord = {
                            RecordingService.start(context, station)
                            onMessage("Enregistrement de ${station.name} lancé")
                        },
                        onSchedule = { pursuing = station },
                    )
                }
                item { Spacer(Modifier.size(8.dp)) }
            }
        }
    }

    // The dialog is composed while pursuing is set, and both dismiss and confirm clear it.
    pursuing?.let { station ->
        ScheduleDialog(
            station = station,
            onDismiss = { pursuing = null },
            onConfirm = { wanted ->
                RecordingService.start(context, station, wanted)
                onMessage("Cachette guette « $wanted » sur ${station.name}")
                pursuing = null
            },
        )
    }
}

/** Nombre max de stations dont le titre courant est sondé d'emblée. */
private const val PROBED_STATIONS = 12

/**
 * Asks for the text to wait for on one station. The confirmed value goes back through onConfirm to
 * RecordingService.start together with the station.
 */
@Composable
private fun ScheduleDialog(
    station: RadioStation,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Plain remember inside the dialog, so the field starts empty each time the dialog opens.
    var wanted by remember { mutableStateOf("") }
    // Confirm stays disabled while the text is blank, and the text is trimmed before being passed
    // on. For example, "  Nova " becomes "Nova".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(wanted.trim()) },
                enabled = wanted.isNotBlank(),
            ) { Text("Guetter") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        title = { Text("Guetter un titre") },
        text = {
            Column {
                Text(
                    "Cachette écoutera ${station.name} et déclenchera " +
                        "l'enregistrement dès qu'un titre contenant ce " +
                        "texte sera annoncé, puis s'arrêtera à la fin du " +
                        "morceau.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.size(12.dp))
                OutlinedTextField(
                    value = wanted,
                    onValueChange = { wanted = it },
                    singleLine = true,
                    placeholder = { Text("Titre ou artiste recherché") },
                )
            }
        },
    )
}

/**
 * Draws one station row with its artwork, name and a second line. That line shows the probed title
 * when there is one and the station subtitle otherwise.
 */
@Composable
internal fun StationRow(
    station: RadioStation,
    nowPlaying: String?,
    playing: Boolean,
    recording: Boolean,
    onPlay: () -> Unit,
    onRecord: () -> Unit,
    onSchedule: () -> Unit,
) {
    // Ligne entière cliquable pour écouter ; les deux enregistrements
    // restent juste à côté.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay),
        shape = MaterialTheme.shapes.medium,
        color = if (playing) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Artwork(
                url = station.faviconUrl,
                title = station.name,
                kind = MediaKind.AUDIO,
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    station.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The colour changes with the text shown, so a live title stands apart from a
                // static subtitle.
                Text(
                    nowPlaying ?: station.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (nowPlaying != null) MaterialTheme.colorScheme.secondary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The icon only reflects the playing state: an equaliser while this entry plays, a
            // play outline otherwise.
            Icon(
                if (playing) Icons.Rounded.GraphicEq else Icons.Rounded.PlayCircleOutline,
                contentDescription = if (playing) "En écoute" else "Écouter en direct",
                tint = if (playing) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconButton(onClick = onSchedule) {
                Icon(Icons.Rounded.NotificationsActive, contentDescription = "Guetter un titre")
            }
            IconButton(onClick = onRecord) {
                // The record icon turns error-coloured only on the row whose station is being
                // recorded.
                Icon(
                    Icons.Rounded.FiberManualRecord,
                    contentDescription = "Enregistrer",
                    tint = if (recording) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Draws the banner shown while recording. The first line shows the title being waited for, or else
 * the current title, or else the station name. The second line adds details.
 */
@Composable
private fun RecordingBanner(
    station: RadioStation,
    title: String?,
    waitingFor: String?,
    elapsedMs: Long,
    bytes: Long,
    onStop: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.FiberManualRecord,
                contentDescription = null,
                tint = Color(0xFFD32F2F),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    when {
                        // The waiting text wins even when a current title is already known.
                        waitingFor != null -> "En attente de « $waitingFor »"
                        else -> title ?: station.name
                    },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The station name goes on the second line only when a title is known, because
                // then the first line shows the title instead. Without a title, only the elapsed
                // time and the size are joined with " · ".
                Text(
                    listOfNotNull(
                        title?.let { station.name },
                        formatDuration(elapsedMs),
                        formatBytes(bytes),
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Stopping is handed entirely to the caller's onStop.
            Button(onClick = onStop) { Text("Arrêter") }
        }
    }
}

/** Traduit une station d'annuaire en entrée lisible par le lecteur. */
internal fun RadioStation.asEntry(): MediaEntry = MediaEntry(
    id = "radio:$id",
    source = SourceKind.URL,
    mediaKind = MediaKind.AUDIO,
    title = name,
    subtitle = subtitle.ifBlank { "Radio en direct" },
    uri = streamUrl,
    coverUrl = faviconUrl,
)
