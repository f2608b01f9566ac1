/*
 * Starts playback of the cached list at its entry's position; an absent entry gives index -1.
 */
package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.model.MediaEntry

private class PlayEntryAction(
    private val onPlay: (List<MediaEntry>, Int) -> Unit,
    private val cached: List<MediaEntry>,
    private val entry: MediaEntry
) : () -> Unit {
    override operator fun invoke() {
        onPlay(cached, cached.indexOf(entry))
    }
}
