/*
 * Adapts a navigation destination to DeviceScreen, handing it the shared state and view model plus
 * two navigation callbacks built from the controller.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.DeviceScreen

internal class DeviceRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so the same lambda survives recomposition and is rebuilt only if
        // the controller changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onNavigate: (String) -> Unit = remember(navController) {
            { routeName -> navController.navigate(routeName) }
        }
        DeviceScreen(state, model, onBack, onNavigate)
    }
}
