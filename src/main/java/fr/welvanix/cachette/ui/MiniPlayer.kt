/*
 * Draws a compact player bar from a PlayerUiState, with the playback position passed in
 * separately. A tap anywhere on the bar calls onExpand, while the two buttons call onTogglePlay
 * and onNext. A progress line sits on top only when the duration is known.
 */
package fr.welvanix.cachette.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.playback.PlayerUiState
import fr.welvanix.cachette.ui.components.Artwork
import fr.welvanix.cachette.ui.components.TitleLines
import fr.welvanix.cachette.ui.player.miniPlayerNextIcon

/** The bar above the tabs while something is loaded; a tap opens the now-playing sheet. */
@Composable
fun MiniPlayer(
    player: PlayerUiState,
    position: Long,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
    onExpand: () -> Unit,
) {
    // The clickable covers the whole surface; the icon buttons inside handle their own taps, so
    // pressing them does not also expand the sheet.
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onExpand)) {
        Column {
            // No progress line is drawn while the duration is zero or less, which also keeps the
            // division below from dividing by zero.
            if (player.durationMs > 0) {
                // The progress lambda is read when drawn. For example, position 30000 of 120000 ms
                // gives 0.25, and a position past the end or below zero is clamped into 0..1.
                LinearProgressIndicator(
                    progress = { (position.toFloat() / player.durationMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The kind is always AUDIO here, so an empty title shows the ♪ placeholder.
                Artwork(player.coverUrl, player.title, MediaKind.AUDIO, Modifier.size(40.dp))
                TitleLines(player.title, player.subtitle, Modifier.weight(1f).padding(horizontal = 10.dp))
                // The icon and its French description follow isPlaying: Pause while playing,
                // Lecture otherwise.
                IconButton(onClick = onTogglePlay) {
                    Icon(
                        if (player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (player.isPlaying) "Pause" else "Lecture",
                    )
                }
                // miniPlayerNextIcon is passed whole as the button's content.
                IconButton(onClick = onNext, content = miniPlayerNextIcon)
            }
        }
    }
}
