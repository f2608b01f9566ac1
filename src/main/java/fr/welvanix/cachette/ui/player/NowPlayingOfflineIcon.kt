/*
 * Stores a check-circle icon whose description says the item is available offline and that a tap
 * frees it.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The tint comes from the current theme's secondary color when composed.
 */
internal val nowPlayingOfflineIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.CheckCircle,
        contentDescription = "Disponible hors connexion — appuyer pour libérer",
        tint = MaterialTheme.colorScheme.secondary,
    )
}
