/*
 * Renders FreeDeviceScreen for its destination, passing the shared state, view model and a back
 * action.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.FreeDeviceScreen

internal class FreeDeviceRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The remembered lambda keeps a stable identity between recompositions and is recreated
        // only when navController differs, so FreeDeviceScreen gets the same callback each time.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        FreeDeviceScreen(state, model, onBack)
    }
}
