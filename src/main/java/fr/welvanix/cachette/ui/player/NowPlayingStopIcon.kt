/*
 * Stores the rounded stop icon as a composable lambda, described to screen readers as stopping
 * playback.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingStopIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Stop, contentDescription = "Arrêter la lecture")
}
