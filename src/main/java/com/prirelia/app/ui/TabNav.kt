/*
 * Handles a bottom-tab tap in two steps: planTabNav compares the current route with the tab's
 * route to choose a plan, then performTabNav carries it out on a TabNavigator.
 */
package com.prirelia.app.ui

import com.prirelia.app.ui.common.BottomTab

fun routeOfTab(tab: BottomTab): String = when (tab) {
    BottomTab.HOME -> Routes.HOME
    BottomTab.SHARE -> Routes.SHARE
    BottomTab.PROFILE -> Routes.PROFILE
}

fun planTabNav(currentRoute: String?, tab: BottomTab): TabNavPlan {
    val target = routeOfTab(tab)
    return when {
        // A null currentRoute never matches, so the tab still navigates.
        currentRoute == target -> TabNavPlan.Stay
        // Reached only when not already on HOME, so it reuses the existing home entry instead of
        // pushing another.
        tab == BottomTab.HOME -> TabNavPlan.BackToHome
        else -> TabNavPlan.SwitchTo(target)
    }
}

fun performTabNav(nav: TabNavigator, currentRoute: String?, tab: BottomTab) {
    when (val plan = planTabNav(currentRoute, tab)) {
        TabNavPlan.Stay -> Unit
        TabNavPlan.BackToHome -> {
            // Popping returns false when HOME is not on the stack, so the stack is rebuilt
            // starting at HOME.
            if (!nav.popBackStackTo(Routes.HOME, inclusive = false)) nav.resetTo(Routes.HOME)
        }
        is TabNavPlan.SwitchTo -> nav.navigate(plan.route, popUpToRoute = Routes.HOME)
    }
}
