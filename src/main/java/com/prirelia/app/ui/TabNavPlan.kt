/*
 * The three outcomes planTabNav can return, each handled by performTabNav's when.
 */
package com.prirelia.app.ui

sealed interface TabNavPlan {
    data object Stay : TabNavPlan
    data object BackToHome : TabNavPlan
    data class SwitchTo(val route: String) : TabNavPlan
}
