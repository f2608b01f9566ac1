/*
 * Callback that starts a download of its captured entry through container.downloads each time it
 * is invoked.
 */
package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry

private class DownloadEntryAction(
    private val container: AppContainer,
    private val entry: MediaEntry
) : () -> Unit {
    override operator fun invoke() {
        container.downloads.download(entry)
    }
}
