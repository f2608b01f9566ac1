/*
 * Confirm button for deleting a recording: on click it launches forgetRecording in the given scope
 * and clears the pending-delete state.
 */
package fr.welvanix.cachette.ui.offline

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RecordingDeleteButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val entry: MediaEntry,
    private val container: AppContainer,
    private val pendingRecordingDelete: MutableState<MediaEntry?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The pending state is cleared at once, not after the launched deletion finishes, so the
        // prompt closes while deletion may still be running.
        TextButton(
            onClick = {
                scope.launch { forgetRecording(context, entry, container) }
                pendingRecordingDelete.value = null
            },
            content = { Text("Supprimer") },
        )
    }
}
