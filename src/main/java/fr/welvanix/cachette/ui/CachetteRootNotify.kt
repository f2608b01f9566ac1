/*
 * Shows message in the given snackbar host, suspending until the snackbar is dismissed.
 */
package fr.welvanix.cachette.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCachetteRootMessage(
    snackbarHost: SnackbarHostState,
    message: String,
) {
    snackbarHost.showSnackbar(message)
}
