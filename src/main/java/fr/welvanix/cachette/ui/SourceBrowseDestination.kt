/*
 * Shows the browse screen for one source kind, taken from the route's "source" argument, along
 * with the current media id, a back action, the play callback and padding.
 */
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
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.browse.SourceBrowseScreen

/** Source browse destination pushed from the sources screen. Reads player state. */
internal class SourceBrowseDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The argument is the enum name put in "browse/{name}" by SourcesDestination, so
        // "browse/LOCAL" yields LOCAL; a missing argument also falls back to LOCAL, while an
        // unknown name makes valueOf throw IllegalArgumentException.
        val kind = SourceKind.valueOf(
            entry.arguments?.getString("source") ?: SourceKind.LOCAL.name,
        )
        // Read during composition, so player state changes recompose this destination.
        val mediaId = playerState.value.mediaId
        val popBack = remember(navController) { SourceBrowsePopBack(navController) }
        SourceBrowseScreen(container, kind, mediaId, popBack, play, padding)
    }
}
