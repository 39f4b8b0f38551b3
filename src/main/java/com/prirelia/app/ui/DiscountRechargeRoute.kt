/*
 * Renders DiscountRechargeScreen for its destination with the shared state, view model and a
 * single back callback.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.DiscountRechargeScreen

internal class DiscountRechargeRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack drops this entry and reveals the previous one; remember keeps one lambda
        // per controller across recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        DiscountRechargeScreen(state, model, onBack)
    }
}
