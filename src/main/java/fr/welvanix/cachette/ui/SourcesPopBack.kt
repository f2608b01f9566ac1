/*
 * Pops the navigation back stack when invoked as a back action.
 */
package fr.welvanix.cachette.ui

import androidx.navigation.NavHostController

internal class SourcesPopBack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
