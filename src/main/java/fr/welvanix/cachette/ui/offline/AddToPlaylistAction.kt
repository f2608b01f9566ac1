/*
 * Zero-argument callback that hands its fixed media entry to the add-to-playlist handler when
 * invoked.
 */
package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.model.MediaEntry

private class AddToPlaylistAction(
    private val onAddToPlaylist: (MediaEntry) -> Unit,
    private val entry: MediaEntry
) : () -> Unit {
    override operator fun invoke() {
        onAddToPlaylist(entry)
    }
}
