/*
 * Builds the app's navigation graph as a composable that receives the scaffold's inner padding and
 * applies it to every screen. Most routes create a destination object from the shared container,
 * callbacks and padding, then call it with the animated scope and back-stack entry. The two
 * catalog routes read a "catalog" argument, fall back to ARCHIVE when it is absent, and pass the
 * chosen item from list to detail through container.openedCatalogItem rather than the route.
 */
package fr.welvanix.cachette.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.sources.CatalogId
import fr.welvanix.cachette.ui.browse.CatalogBrowseScreen
import fr.welvanix.cachette.ui.browse.CatalogItemScreen

/**
 * Holds the shared services and callbacks that destinations need; playlistTarget goes only to the
 * library and offline screens, and notify only to radio, sources and catalog item.
 */
internal class CachetteRootNavContent(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val playerState: State<PlayerUiState>,
    private val play: (List<MediaEntry>, Int) -> Unit,
    private val notify: (String) -> Unit,
    private val playlistTarget: MutableState<MediaEntry?>,
) : @Composable (PaddingValues) -> Unit {
    // Each destination is called as a member: a class that implements a composable function type
    // cannot be handed on as that type, since the Compose compiler does not bridge its invoke.
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Library is the screen shown when the back stack is empty.
        NavHost(navController, startDestination = Tab.LIBRARY.route) {
            composable(Tab.LIBRARY.route, content = { LibraryDestination(
                container,
                play,
                innerPadding,
                playerState,
                playlistTarget,
            )(this, it) })
            composable(Tab.OFFLINE.route, content = { OfflineDestination(
                container,
                play,
                innerPadding,
                playerState,
                playlistTarget,
            )(this, it) })
            composable(Tab.PLAYLISTS.route, content = { PlaylistsDestination(container, navController, innerPadding)(this, it) })
            composable(RADIO_ROUTE, content = { RadioDestination(
                container,
                navController,
                notify,
                innerPadding,
                playerState,
            )(this, it) })
            composable(PLAYLIST_ROUTE, content = { PlaylistDetailDestination(
                container,
                navController,
                play,
                innerPadding,
                playerState,
            )(this, it) })
            composable(Tab.SOURCES.route, content = { SourcesDestination(container, innerPadding, notify, navController)(this, it) })
            composable(BROWSE_ROUTE, content = { SourceBrowseDestination(
                container,
                navController,
                play,
                innerPadding,
                playerState,
            )(this, it) })
            // CatalogId.valueOf throws IllegalArgumentException if the argument is not an exact
            // enum name.
            composable(CATALOG_ROUTE) { entry ->
                val id = CatalogId.valueOf(entry.arguments?.getString("catalog") ?: CatalogId.ARCHIVE.name)
                CatalogBrowseScreen(
                    container,
                    id,
                    navController::popBackStack,
                    { item ->
                        container.openedCatalogItem = item
                        // For ARCHIVE this builds "catalog/ARCHIVE/item", which must match
                        // CATALOG_ITEM_ROUTE.
                        navController.navigate("catalog/${id.name}/item")
                    },
                    innerPadding,
                )
            }
            composable(CATALOG_ITEM_ROUTE) { entry ->
                val id = CatalogId.valueOf(entry.arguments?.getString("catalog") ?: CatalogId.ARCHIVE.name)
                // Reading the state's value here makes this screen recompose whenever the playing
                // media changes.
                val currentId = playerState.value.mediaId
                CatalogItemScreen(
                    container,
                    id,
                    currentId,
                    { navController.popBackStack() },
                    notify,
                    innerPadding,
                )
            }
        }
    }
}
