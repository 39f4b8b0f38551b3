/*
 * Hosts the app's root Compose UI. It builds an AppViewModel from the given repository, collects
 * its state and toast flows and an incoming link flow, and runs side effects from them: bootstrap
 * once, forward non-blank links, move from login to home once logged in, and show then clear
 * toasts. A NavHost starting at the login route maps each route to its screen, and every screen
 * gets the same state, view model and controller. A bottom bar appears only on the home and
 * profile routes and sends tab clicks through a TabNavigator that wraps the controller.
 */
package com.prirelia.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.prirelia.app.data.AppRepository
import com.prirelia.app.ui.common.BottomBar
import com.prirelia.app.ui.common.TopBar
import com.prirelia.app.ui.theme.AppBackground
import com.prirelia.app.ui.theme.SuccessGreen
import com.prirelia.app.ui.theme.TextSecondary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
fun AppRoot(
    repository: AppRepository,
    incomingLink: StateFlow<String> = MutableStateFlow(""),
) {
    // viewModel returns the instance already scoped to the current owner when one exists, so the
    // factory, and the repository passed here, only matter the first time.
    val vm: AppViewModel = viewModel(factory = AppViewModel.Factory(repository))
    val state by vm.state.collectAsState()
    val toast by vm.toast.collectAsState()
    val pendingLink by incomingLink.collectAsState()
    val context = LocalContext.current
    val nav = rememberNavController()

    // Keyed on Unit, so bootstrap runs when AppRoot enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { vm.bootstrap() }
    // Keyed on the link text: a new value restarts the effect, but the same link again leaves the
    // key unchanged and is not handled twice; blank values are skipped.
    LaunchedEffect(pendingLink) {
        if (pendingLink.isNotBlank()) vm.handleDeepLink(pendingLink)
    }

    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val loggedIn = state.loggedIn

    // Auto-navigate after login
    LaunchedEffect(loggedIn, currentRoute) {
        if (loggedIn && currentRoute == Routes.LOGIN) {
            nav.navigate(Routes.HOME) {
                popUpTo(Routes.LOGIN) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Show toast messages via Android Toast
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.clearToast()
        }
    }

    // currentRoute is null before the first destination is set, so the bar stays hidden then.
    val showBottomBar = currentRoute == Routes.HOME || currentRoute == Routes.PROFILE

    // Navigator for bottom-bar tab switches, remembered per controller
    val navigator = remember(nav) {
        object : TabNavigator {
            override fun navigate(route: String, popUpToRoute: String?, popUpToInclusive: Boolean, singleTop: Boolean) {
                nav.navigate(route) {
                    if (popUpToRoute != null) popUpTo(popUpToRoute) { inclusive = popUpToInclusive }
                    launchSingleTop = singleTop
                }
            }
            override fun resetTo(route: String) {
                nav.navigate(route) {
                    // Pops up to and including the graph's start destination, the login route
                    // here, before adding the target.
                    popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
                    launchSingleTop = true
                }
            }
            override fun popBackStackTo(route: String, inclusive: Boolean): Boolean {
                // Returns the controller's result, which tells whether anything was popped.
                return nav.popBackStack(route, inclusive)
            }
        }
    }

    Box(Modifier.fillMaxSize().background(AppBackground)) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // weight(1f) gives the nav host all height left after the bottom bar, keeping the bar
            // at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                AppNavHost(
                    controller = nav,
                    vm = vm,
                    state = state,
                )
            }

            if (showBottomBar) {
                BottomBar(
                    currentRoute = currentRoute,
                    onTabClick = { tab ->
                        performTabNav(navigator, currentRoute, tab)
                    },
                )
            }
        }
    }
}

@Composable
private fun AppNavHost(
    controller: NavHostController,
    vm: AppViewModel,
    state: AppUiState,
) {
    NavHost(
        navController = controller,
        startDestination = Routes.LOGIN,
    ) {
        composable(Routes.LOGIN) {
            // LoginRoute and similar calls return something invoked with the composable scope and
            // back stack entry, while the Content variants below take only state, view model and
            // controller.
            LoginRoute(vm, state, controller)(this, it)
        }
        composable(Routes.HOME) {
            HomeRoute(state, vm, controller)(this, it)
        }
        composable(Routes.RECHARGE) {
            RechargeRoute(state, vm, controller)(this, it)
        }
        composable(Routes.FREE_DEVICE) {
            FreeDeviceRoute(state, vm, controller)(this, it)
        }
        composable(Routes.DISCOUNT) {
            DiscountRechargeRoute(state, vm, controller)(this, it)
        }
        composable(Routes.WITHDRAW) {
            WithdrawRouteContent(state, vm, controller)
        }
        composable(Routes.HYDRO_DETAIL) {
            HydroDetailRouteContent(state, vm, controller)
        }
        composable(Routes.SHARE) {
            ShareRouteContent(state, vm, controller)
        }
        composable(Routes.MESSAGES) {
            MessageRouteContent(state, vm, controller)
        }
        composable(Routes.DEVICE) {
            DeviceRoute(state, vm, controller)(this, it)
        }
        composable(Routes.WATER_MACHINE) {
            WaterMachineRoute(state, vm, controller)(this, it)
        }
        composable(Routes.PROFILE) {
            ProfileRoute(state, vm, controller)(this, it)
        }
    }
}

@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(title = title, onBack = onBack)
        // Content sits below the top bar with no weight, so it takes its own measured height.
        content()
    }
}

@Composable
fun LabeledStat(label: String, value: String, color: Color = SuccessGreen) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = TextSecondary, fontSize = 12.sp)
        // Value text is larger and bold beneath the smaller secondary label, both centred
        // horizontally.
        Text(value, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
