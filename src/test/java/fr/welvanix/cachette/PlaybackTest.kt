package fr.welvanix.cachette

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import fr.welvanix.cachette.model.MediaEntry
import fr.welvanix.cachette.model.MediaKind
import fr.welvanix.cachette.model.SourceKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class PlaybackTest : AppTest() {
    private fun entry(name: String) = MediaEntry(
        "url:$name", SourceKind.URL, MediaKind.AUDIO, name, "127.0.0.1", "http://127.0.0.1:8765/media/$name.wav?seconds=120",
    )

    @Test
    fun tapPlaysLibraryFromEntryAndNowPlayingSkipsInQueue() {
        listOf(entry("Aube"), entry("Midi"), entry("Soir")).forEach(container.library::add)
        rule.onNodeWithText("Midi").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Midi" }
        assertEquals(1 to 3, container.player.state.value.let { it.queueIndex to it.queueSize })
        // Playing opens the now-playing sheet, whose queue skips to an item.
        rule.onNodeWithText("1. Aube").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Aube" }
        rule.onNodeWithContentDescription("Réduire").performClick()
        rule.onNodeWithText("En cours de lecture").assertDoesNotExist()
        rule.onNodeWithContentDescription("Suivant").performClick()
        rule.waitUntil { container.player.state.value.mediaId == "url:Midi" }
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.waitUntil { !container.player.state.value.isPlaying }
        rule.onNodeWithContentDescription("Lecture").performClick()
        rule.onNodeWithContentDescription("Pause").onParent().performClick()
        rule.onNodeWithContentDescription("Arrêter la lecture").performClick()
        rule.waitUntil { container.player.state.value.isIdle }
        rule.onNodeWithContentDescription("Lecture").assertDoesNotExist()
    }
}
