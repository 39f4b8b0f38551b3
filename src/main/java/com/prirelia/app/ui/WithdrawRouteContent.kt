/*
 * Displays the withdraw screen for a navigation route, passing along the shared state and view
 * model.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.WithdrawScreen

@Composable
fun AnimatedContentScope.WithdrawRouteContent(
    state: AppUiState,
    vm: AppViewModel,
    navController: NavHostController,
) {
    // The back callback pops the current entry off the navigation stack.
    WithdrawScreen(state, vm, { navController.popBackStack() })
}
