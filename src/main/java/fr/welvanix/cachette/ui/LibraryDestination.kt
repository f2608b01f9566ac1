/*
 * Wraps LibraryScreen so the class itself can serve as the composable content of a navigation
 * route. It forwards the play callback and padding, and passes the current media id read from the
 * shared player state. A long press writes the entry into playlistTarget, which the caller owns
 * and acts on.
 */
package fr.welvanix.cachette.ui

import android.annotation.SuppressLint

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.library.LibraryScreen

/** Library tab destination: every library entry. A long press picks the playlist target. */
internal class LibraryDestination(
    private val container: AppContainer,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
    private val playlistTarget: MutableState<MediaEntry?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading playerState.value during composition subscribes this destination to player
        // changes, so the highlighted row follows the playing media.
        val mediaId = playerState.value.mediaId
        // The long-press lambda only sets the shared state; nothing here clears it.
        LibraryScreen(container, mediaId, play, { playlistTarget.value = it }, padding)
    }
}
