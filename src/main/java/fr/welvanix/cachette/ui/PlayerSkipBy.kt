/*
 * Wraps PlayerController.skipBy as a (Long) -> Unit callback, passing the amount through
 * unchanged.
 */
package fr.welvanix.cachette.ui

import fr.welvanix.cachette.playback.PlayerController

internal class PlayerSkipBy(
    private val controller: PlayerController,
) : (Long) -> Unit {
    override fun invoke(amount: Long) {
        controller.skipBy(amount)
    }
}
