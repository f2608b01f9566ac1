/*
 * Shows the expanded now-playing screen inside an animated visibility scope. It reads the player,
 * position and offline state holders during composition and routes every screen action to the
 * container's player or downloads. Two state holders are shared back to the caller: `expanded`,
 * which is cleared to close the screen, and `playlistTarget`, which is set to the current entry.
 */
package fr.welvanix.cachette.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.offline.OfflineState
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.player.NowPlayingScreen

internal class CachetteRootAnimatedContent(
    private val container: AppContainer,
    private val playerState: State<PlayerUiState>,
    private val position: State<Long>,
    private val offlineStates: State<Map<String, OfflineState>>,
    private val expanded: MutableState<Boolean>,
    private val playlistTarget: MutableState<MediaEntry?>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // With no media id, both the entry and the offline state below are null.
        val entry = playerState.value.mediaId?.let { container.library.entry(it) }
        // The playlist and download callbacks use the entry captured in this composition, and each
        // does nothing when it is null.
        NowPlayingScreen(
            state = playerState.value,
            position = position.value,
            entry = entry,
            offlineState = playerState.value.mediaId?.let { offlineStates.value[it] },
            player = container.player.player,
            onDismiss = ::collapse,
            onPlayPause = container.player::togglePlayPause,
            onSeek = container.player::seekTo,
            onSkipTo = container.player::skipTo,
            onNext = container.player::next,
            onPrevious = container.player::previous,
            onStop = {
                container.player.stop()
                collapse()
            },
            onPlaylist = { entry?.let { playlistTarget.value = it } },
            onDownload = { entry?.let(container.downloads::download) },
            // Reads the current media id when invoked, not when composed
            onDeleteDownload = {
                playerState.value.mediaId?.let(container.downloads::remove)
            },
        )
    }

    /**
     * Used by both dismiss and stop, and stop halts playback before collapsing.
     */
    private fun collapse() {
        expanded.value = false
    }
}
