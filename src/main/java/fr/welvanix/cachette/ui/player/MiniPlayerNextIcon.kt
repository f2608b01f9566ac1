/*
 * Stores the rounded skip-next icon as reusable composable slot content.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The second positional argument is Icon's contentDescription.
 */
internal val miniPlayerNextIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.SkipNext, "Suivant")
}
