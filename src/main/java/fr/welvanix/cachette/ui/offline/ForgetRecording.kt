/*
 * Deletes a recording via RecordingSink, then forgets its id in the library; if deletion throws,
 * forget is never reached.
 */
package fr.welvanix.cachette.ui.offline

import android.content.Context
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.radio.RecordingSink

internal suspend fun forgetRecording(context: Context, entry: MediaEntry, container: AppContainer) {
    RecordingSink.delete(context, entry)
    container.library.forget(entry.id)
}
