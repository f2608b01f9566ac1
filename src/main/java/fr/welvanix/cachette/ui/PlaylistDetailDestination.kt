package fr.welvanix.cachette.ui

import android.annotation.SuppressLint

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.playlists.PlaylistDetailScreen

/** Playlist detail destination pushed from playlists list. Reads player state. */
internal class PlaylistDetailDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The "playlist" argument comes from the "playlist/{playlist}" route; when it is absent the
        // screen receives an empty id instead of failing.
        val playlistId = entry.arguments?.getString("playlist") ?: ""
        // Reading the State here makes this destination recompose on every media id change,
        // letting the list reflect what is playing.
        val mediaId = playerState.value.mediaId
        // Remembered per navController so the same callback instance is reused across
        // recompositions.
        val popBack = remember(navController) { PlaylistDetailPopBack(navController) }
        PlaylistDetailScreen(container, playlistId, mediaId, popBack, play, padding)
    }
}
