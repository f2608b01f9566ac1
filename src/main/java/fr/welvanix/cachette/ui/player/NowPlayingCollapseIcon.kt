/*
 * Stores the rounded down-arrow icon as a composable lambda; screen readers announce its French
 * description.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingCollapseIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Réduire")
}
