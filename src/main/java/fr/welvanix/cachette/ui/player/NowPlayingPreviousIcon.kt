/*
 * Stores the rounded skip-previous icon as a composable lambda for slots that expect @Composable
 * () -> Unit content.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingPreviousIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.SkipPrevious, contentDescription = "Précédent")
}
