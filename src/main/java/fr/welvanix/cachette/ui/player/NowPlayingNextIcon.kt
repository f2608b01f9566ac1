/*
 * Stores the rounded skip-next icon as composable slot content, with a named contentDescription
 * argument for screen readers.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingNextIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.SkipNext, contentDescription = "Suivant")
}
