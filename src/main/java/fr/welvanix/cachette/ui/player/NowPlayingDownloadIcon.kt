/*
 * Stores the rounded download icon as a composable lambda; screen readers announce its French
 * description in place of the image.
 */
package fr.welvanix.cachette.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val nowPlayingDownloadIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Download, contentDescription = "Mettre de côté pour plus tard")
}
