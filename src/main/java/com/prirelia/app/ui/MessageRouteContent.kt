/*
 * Shows the message screen as a navigation destination, with the shared app state and view model.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.MessageScreen

@Composable
fun AnimatedContentScope.MessageRouteContent(
    state: AppUiState,
    vm: AppViewModel,
    navController: NavHostController,
) {
    // The back callback pops this screen off the navigation stack.
    MessageScreen(state, vm, { navController.popBackStack() })
}
