/*
 * Draws the record dot for a station row: red while that station is being recorded, otherwise the
 * theme's muted surface colour.
 */
package fr.welvanix.cachette.ui.radio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RecordingIcon(isRecording: Boolean) {
    // The content description stays the same whether or not recording is on.
    Icon(
        Icons.Rounded.FiberManualRecord,
        contentDescription = "Enregistrer cette station",
        tint = if (isRecording) Color(0xFFD32F2F) else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
