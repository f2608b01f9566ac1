/*
 * Turns state.percent into a 0–1 fraction, e.g. 45 gives 0.45, 150 gives 1.
 */
package fr.welvanix.cachette.ui.offline

import fr.welvanix.cachette.offline.OfflineState

internal class ProgressFraction(
    private val state: OfflineState
) : () -> Float {
    override operator fun invoke(): Float = (state.percent / 100f).coerceIn(0f, 1f)
}
