/*
 * Wraps PlayerController.previous() as a plain no-argument callback for UI controls.
 */
package fr.welvanix.cachette.ui

import fr.welvanix.cachette.playback.PlayerController

internal class PlayerPrevious(
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        controller.previous()
    }
}
