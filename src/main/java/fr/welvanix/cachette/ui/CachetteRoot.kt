/*
 * Builds the app's root Compose screen: a scaffold whose bottom bar stacks a mini player, shown
 * while the player isn't idle, above a tab bar, shown only on routes that map to a tab, with the
 * navigation content inside and a queue sheet that slides over everything. Player state, playback
 * position and download states are collected once here. The same State objects are handed to the
 * queue sheet and navigation content, so those children read live values without being rebuilt.
 * The queue-open flag and the playlist target are also passed down as mutable states, which lets
 * children open the queue or the playlist picker.
 */
package fr.welvanix.cachette.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.ui.playlists.AddToPlaylistSheet
import kotlinx.coroutines.launch

/**
 * Route patterns for the navigation graph. Each segment in braces is a navigation argument filled
 * in when navigating, so "playlist/{playlist}" matches one route per playlist.
 */
internal const val BROWSE_ROUTE = "browse/{source}"
internal const val CATALOG_ITEM_ROUTE = "catalog/{catalog}/item"
internal const val CATALOG_ROUTE = "catalog/{catalog}"
internal const val PLAYLIST_ROUTE = "playlist/{playlist}"
internal const val RADIO_ROUTE = "radio"

@Composable
fun CachetteRoot(container: AppContainer) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    // The State object goes to CachetteRootAnimatedContent, while showQueue delegates to it here,
    // so both sides read and write one flag.
    val expanded = remember { mutableStateOf(false) }
    var showQueue by expanded
    // Morceau en attente d'ajout : ouvre le sélecteur de playlist tant qu'il est non nul.
    val playlistTarget = remember { mutableStateOf<MediaEntry?>(null) }
    var pendingAdd by playlistTarget

    val playerState = container.player.state.collectAsStateWithLifecycle()
    val player by playerState
    val positionState = container.player.positionMs.collectAsStateWithLifecycle()
    val position by positionState
    val downloadStates = container.downloads.states.collectAsStateWithLifecycle()
    // Keyed on container, so it is built once per container. It receives State holders rather than
    // values, so updates reach it without recreating it.
    val animatedContent = remember(container) {
        CachetteRootAnimatedContent(container, playerState, positionState, downloadStates, expanded, playlistTarget)
    }

    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Starts playback of the given queue at the index and opens the queue sheet at once.
    val onPlay: (List<MediaEntry>, Int) -> Unit = remember(container) {
        { queue, index ->
            container.player.play(queue, index)
            showQueue = true
        }
    }
    // The snackbar call runs in a coroutine, so callers return immediately. Each message gets its
    // own launch.
    val notify: (String) -> Unit = remember(scope) {
        { message -> scope.launch { showCachetteRootMessage(snackbarHost, message) } }
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                val currentTab = Tab.fromRoute(route)
                Column {
                    if (!player.isIdle) {
                        MiniPlayer(
                            player = player,
                            position = position,
                            onTogglePlay = PlayerTogglePlayPause(container.player),
                            onNext = PlayerNext(container.player),
                            onExpand = { showQueue = true },
                        )
                    }
                    // fromRoute yields null for routes that aren't tabs, which hides the tab bar
                    // on those screens.
                    if (currentTab != null) {
                        NavigationBar {
                            Tab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = tab == currentTab,
                                    onClick = { navController.switchTab(tab.route) },
                                    icon = { Icon(tab.icon, contentDescription = null) },
                                )
                            }
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHost) },
        ) { padding ->
            CachetteRootNavContent(navController, container, playerState, onPlay, notify, playlistTarget)(padding)
        }

        // showQueue can stay true after playback goes idle. Checking isIdle hides the sheet in
        // that case, and the sliding lambdas offset it by its full height.
        val queueSheetVisible = showQueue && !player.isIdle

        AnimatedVisibility(
            visible = queueSheetVisible,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            with(animatedContent) { Content() }
        }
    }

    // A non-null target shows the picker, and dismissing it clears the target to close it.
    pendingAdd?.let { entry ->
        AddToPlaylistSheet(
            container = container,
            entry = entry,
            onDismiss = { pendingAdd = null },
            notify,
        )
    }

    // Système retour : ferme la QueueSheet avant de quitter l'application.
    BackHandler(enabled = showQueue && !player.isIdle) {
        // The handler is enabled on the same condition as the sheet's visibility, so back falls
        // through to navigation whenever the sheet is hidden. It only clears the flag, and
        // AnimatedVisibility then plays the exit slide.
        showQueue = false
    }
}

/** Navigation racine bottom-bar : évite d'empiler une pile d'écrans par onglet. */
private fun NavHostController.switchTab(route: String) {
    navigate(route) {
        // Popping up to the start destination with saveState keeps each tab's back stack, and
        // restoreState brings it back. Switching Library to Sources to Library then leaves a single
        // Library entry under the current tab.
        popUpTo(graph.startDestinationId) { saveState = true }
        // Reselecting the current tab reuses its top entry instead of pushing a duplicate.
        launchSingleTop = true
        restoreState = true
    }
}
