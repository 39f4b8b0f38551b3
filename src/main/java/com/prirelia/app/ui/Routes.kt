/*
 * Holds the route strings the navigation code compares and navigates to.
 */
package com.prirelia.app.ui

object Routes {
    const val LOGIN = "login"
    /**
     * Root of the tab back stack: performTabNav pops back to it, resets to it, or pops up to it.
     */
    const val HOME = "home"
    const val SHARE = "share"
    const val PROFILE = "profile"
    const val DEVICE = "device"
    const val WATER_MACHINE = "water_machine"
    const val RECHARGE = "recharge"
    const val WITHDRAW = "withdraw"
    const val HYDRO_DETAIL = "hydro_detail"
    const val FREE_DEVICE = "free_device"
    const val DISCOUNT = "discount"
    const val MESSAGES = "messages"
}
