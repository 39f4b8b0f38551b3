/*
 * The navigation operations performTabNav calls, kept separate so the tab logic does not depend on
 * one navigation library.
 */
package com.prirelia.app.ui

interface TabNavigator {
    fun navigate(route: String, popUpToRoute: String? = null, popUpToInclusive: Boolean = false, singleTop: Boolean = true)
    /**
     * The returned Boolean reports whether the pop happened.
     */
    fun popBackStackTo(route: String, inclusive: Boolean): Boolean
    fun resetTo(route: String)
}
