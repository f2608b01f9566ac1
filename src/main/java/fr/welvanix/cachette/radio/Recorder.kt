package fr.welvanix.cachette.radio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where [RecordingService] is at: [isRecording] while it runs (listening or recording);
 * [waitingFor] is the wanted title until that track begins.
 */
data class RecordingStatus(
    val station: RadioStation? = null,
    val currentTitle: String? = null,
    val waitingFor: String? = null,
    val startedAt: Long = 0,
    val bytes: Long = 0,
    val isRecording: Boolean = false,
)

/** The recording service's state, read by the radio screen. */
object Recorder {
    internal val current = MutableStateFlow(RecordingStatus())
    val status: StateFlow<RecordingStatus> = current.asStateFlow()
}
