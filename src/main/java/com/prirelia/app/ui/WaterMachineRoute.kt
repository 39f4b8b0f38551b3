/*
 * Renders WaterMachineScreen with the shared state and view model; its only navigation hook
 * returns to the previous entry.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.WaterMachineScreen

internal class WaterMachineRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns false when nothing can be popped; the lambda discards that result
        // because onBack is typed to return Unit.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        WaterMachineScreen(state, model, onBack)
    }
}
