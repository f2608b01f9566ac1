/*
 * Wraps DownloadsScreen so the class itself can serve as the composable content of a navigation
 * route, for the offline tab. It passes the player's current title rather than a media id, along
 * with the play callback and padding. A long press writes the chosen entry into the shared
 * playlistTarget.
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
import fr.welvanix.cachette.ui.offline.DownloadsScreen

/** Offline tab destination: stored downloads and recordings. */
internal class OfflineDestination(
    private val container: AppContainer,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
    private val playlistTarget: MutableState<MediaEntry?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The title names the playing entry, the origin shown on each row.
        val title = playerState.value.title.ifBlank { null }
        // As in the library tab, the long-press lambda only sets playlistTarget and never clears
        // it.
        DownloadsScreen(container, title, play, { playlistTarget.value = it }, padding)
    }
}
