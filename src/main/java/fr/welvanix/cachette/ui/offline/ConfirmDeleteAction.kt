/*
 * Callback that stores its entry in shared Compose state as the pending deletion; it deletes
 * nothing itself.
 */
package fr.welvanix.cachette.ui.offline

import androidx.compose.runtime.MutableState
import fr.welvanix.cachette.model.MediaEntry

private class ConfirmDeleteAction(
    private val entry: MediaEntry,
    private val pendingRecordingDelete: MutableState<MediaEntry?>
) : () -> Unit {
    override operator fun invoke() {
        pendingRecordingDelete.value = entry
    }
}
