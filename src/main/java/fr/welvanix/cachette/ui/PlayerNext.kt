/*
 * Wraps PlayerController.next() as a plain no-argument callback for UI controls.
 */
package fr.welvanix.cachette.ui

import fr.welvanix.cachette.playback.PlayerController

internal class PlayerNext(
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        controller.next()
    }
}
