/*
 * Renders RechargeScreen for its destination with the shared state, view model and a back callback
 * that pops the stack.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.RechargeScreen

internal class RechargeRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recompositions reuse one callback instead of allocating a
        // new lambda each time.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        RechargeScreen(state, model, onBack)
    }
}
