/*
 * Wraps PlayerController.seekTo as a (Long) -> Unit callback, passing the position through
 * unchanged.
 */
package fr.welvanix.cachette.ui

import fr.welvanix.cachette.playback.PlayerController

internal class PlayerSeekTo(
    private val controller: PlayerController,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        controller.seekTo(position)
    }
}
