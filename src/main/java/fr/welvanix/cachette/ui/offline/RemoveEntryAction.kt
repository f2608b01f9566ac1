/*
 * Callback that asks container.downloads to remove the download matching its captured entry's id
 * when invoked.
 */
package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry

private class RemoveEntryAction(
    private val container: AppContainer,
    private val entry: MediaEntry
) : () -> Unit {
    override operator fun invoke() {
        container.downloads.remove(entry.id)
    }
}
