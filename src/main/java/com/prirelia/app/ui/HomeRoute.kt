/*
 * Renders HomeScreen with the shared state and view model, giving it only a forward navigation
 * callback and no back action.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.HomeScreen

internal class HomeRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen supplies a route string, which is passed unchanged to navigate, pushing that
        // destination as a new back stack entry.
        val onNavigate: (String) -> Unit = remember(navController) {
            { routeName -> navController.navigate(routeName) }
        }
        HomeScreen(state, model, onNavigate)
    }
}
