/*
 * Renders ProfileScreen with the shared state and view model, plus one callback for forward
 * navigation by route name and one for logging out to the login destination.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.ProfileScreen

internal class ProfileRoute(
    private val state: AppUiState,
    private val model: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onNavigate: (String) -> Unit = remember(navController) {
            { routeName -> navController.navigate(routeName) }
        }
        val onLogout: () -> Unit = remember(navController) {
            {
                navController.navigate(Routes.LOGIN) {
                    // With inclusive set, the entry matched by popUpTo is removed together with
                    // all entries above it before login is pushed.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        ProfileScreen(state, model, onNavigate, onLogout)
    }
}
