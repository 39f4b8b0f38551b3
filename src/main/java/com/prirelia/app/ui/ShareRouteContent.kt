/*
 * Hosts the share screen inside a navigation destination, sharing the app state and view model.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.ShareScreen

@Composable
fun AnimatedContentScope.ShareRouteContent(
    state: AppUiState,
    vm: AppViewModel,
    navController: NavHostController,
) {
    // Leaving the screen pops its entry from the back stack.
    ShareScreen(state, vm, { navController.popBackStack() })
}
