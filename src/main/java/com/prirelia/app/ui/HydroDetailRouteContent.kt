/*
 * Draws the hydro detail screen for a navigation destination, handing it the shared state and view
 * model.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.HydroDetailScreen

@Composable
fun AnimatedContentScope.HydroDetailRouteContent(
    state: AppUiState,
    vm: AppViewModel,
    navController: NavHostController,
) {
    // Going back pops this entry off the back stack.
    HydroDetailScreen(state, vm, { navController.popBackStack() })
}
