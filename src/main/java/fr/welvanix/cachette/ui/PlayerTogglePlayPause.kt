/*
 * Wraps PlayerController.togglePlayPause as a no-argument callback, so a button can hold it as a
 * function.
 */
package fr.welvanix.cachette.ui

import fr.welvanix.cachette.playback.PlayerController

internal class PlayerTogglePlayPause(
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        controller.togglePlayPause()
    }
}
