/*
 * Hosts the playlists list as a navigation destination, passing the container and padding through
 * and turning a playlist click into navigation to that playlist's detail route.
 */
package fr.welvanix.cachette.ui

import android.annotation.SuppressLint

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.ui.playlists.PlaylistsScreen

/** Playlists destination. Opening a playlist pushes its detail route. */
internal class PlaylistsDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val padding: PaddingValues,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller so the screen keeps one callback across recompositions; a
        // playlist id "p1" navigates to "playlist/p1", read back as the detail's "playlist"
        // argument.
        val openPlaylist = remember(navController) {
            { playlist: String -> navController.navigate("playlist/$playlist") }
        }
        PlaylistsScreen(container, openPlaylist, padding)
    }
}
