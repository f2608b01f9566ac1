/*
 * Shows the sources screen as a navigation destination and turns its three click events into
 * pushes: a source kind to its browse route, a catalog to its catalog route and the radio entry to
 * the radio route. Each callback is remembered per navigation controller, so recompositions hand
 * the screen the same instances.
 */
package fr.welvanix.cachette.ui

import android.annotation.SuppressLint

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import fr.welvanix.cachette.AppContainer
import fr.welvanix.cachette.model.SourceKind
import fr.welvanix.cachette.sources.CatalogId
import fr.welvanix.cachette.ui.sources.SourcesScreen

/** Sources destination. Wires source / catalog / radio push and notify. */
internal class SourcesDestination(
    private val container: AppContainer,
    private val padding: PaddingValues,
    private val notify: (String) -> Unit,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    @SuppressLint("ComposableNaming")
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Uses the enum name, e.g. "browse/LOCAL", which SourceBrowseDestination parses back with
        // SourceKind.valueOf.
        val sourceKindClick = remember(navController) {
            { kind: SourceKind -> navController.navigate("browse/${kind.name}") }
        }
        // Built the same way from the catalog's enum name.
        val catalogClick = remember(navController) {
            { catalog: CatalogId -> navController.navigate("catalog/${catalog.name}") }
        }
        val radioClick = remember(navController) {
            { navController.navigate(RADIO_ROUTE) }
        }
        SourcesScreen(
            container,
            padding,
            notify,
            sourceKindClick,
            catalogClick,
            radioClick,
        )
    }
}
