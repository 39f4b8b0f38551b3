/*
 * Renders LoginScreen with the callback that replaces login with home once LoginScreen invokes it.
 */
package com.prirelia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirelia.app.ui.screens.LoginScreen

internal class LoginRoute(
    private val model: AppViewModel,
    private val state: AppUiState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val goHome: () -> Unit = remember(navController) {
            {
                navController.navigate(Routes.HOME) {
                    // The inclusive pop removes login too, so pressing back on home cannot return
                    // to the login screen.
                    popUpTo(Routes.LOGIN) { inclusive = true }
                    // Avoids stacking a second home entry if home is already on top.
                    launchSingleTop = true
                }
            }
        }
        LoginScreen(model, state, goHome)
    }
}
