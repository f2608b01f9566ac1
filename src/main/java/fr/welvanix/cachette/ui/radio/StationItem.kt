/*
 * Renders one station of a lazy list as a StationRow, taking its live title and its playing and
 * recording flags from shared state and wiring its three actions. Play previews the station's
 * entry in the library and then plays that single entry. Record starts the recording service only
 * when no recording is running, and reports either outcome through onMessage. Schedule stores the
 * station in scheduleFor.
 */
package fr.welvanix.cachette.ui.radio

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.radio.RadioStation
import fr.welvanix.cachette.radio.RecordingService
import fr.welvanix.cachette.radio.RecordingStatus

@Composable
internal fun LazyItemScope.StationItem(
    items: List<RadioStation>,
    index: Int,
    currentMediaId: String?,
    container: AppContainer,
    status: State<RecordingStatus>,
    onMessage: (String) -> Unit,
    context: Context,
    nowPlaying: MutableState<Map<String, String>>,
    scheduleFor: MutableState<RadioStation?>,
) {
    val station = items[index]
    // Null when no title has been stored yet under this station's id.
    val live = nowPlaying.value[station.id]
    // Uses the entry id that onPlay hands to the player, not station.id.
    val isActive = station.asEntry().id == currentMediaId
    // A recording of another station leaves this row's flag false.
    val isRecording = status.value.station?.id == station.id
    StationRow(
        station = station,
        nowPlaying = live,
        playing = isActive,
        recording = isRecording,
        onPlay = {
            val entry = station.asEntry()
            container.library.preview(listOf(entry))
            container.player.play(listOf(entry), 0)
        },
        onRecord = {
            if (status.value.isRecording) {
                // The check covers any running recording, not only this station's, so a second
                // recording is refused.
                onMessage("Un enregistrement est déjà en cours")
            } else {
                RecordingService.start(context, station)
                onMessage("Enregistrement de ${station.name} démarré")
            }
        },
        onSchedule = { scheduleFor.value = station },
    )
}
