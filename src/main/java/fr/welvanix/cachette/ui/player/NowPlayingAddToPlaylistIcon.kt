/*
 * Stores the rounded add-to-playlist icon as a composable lambda for any slot that takes
 * @Composable () -> Unit.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingAddToPlaylistIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.PlaylistAdd, contentDescription = "Ajouter à une playlist")
}
