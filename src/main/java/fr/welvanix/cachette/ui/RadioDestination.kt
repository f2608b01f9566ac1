/*
 * Shows the web radio screen as a navigation destination, feeding it the current media id from
 * player state, a back action that pops this route, the notify callback and padding.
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
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.radio.RadioScreen

/** Web radio destination. Reads player state for the current media id. */
internal class RadioDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val notify: (String) -> Unit,
    private val padding: PaddingValues,
    private val playerState: State<PlayerUiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State value during composition subscribes this destination, so it recomposes
        // with the new media id whenever player state changes.
        val mediaId = playerState.value.mediaId
        // Remembered per controller, so recompositions pass the same back action instance.
        val popBack = remember(navController) { RadioPopBack(navController) }
        RadioScreen(container, mediaId, popBack, notify, padding)
    }
}
