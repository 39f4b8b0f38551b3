/*
 * Keeps one user's hydro balance as seven source buckets plus frozen and locked amounts, and
 * recomputes the total and withdrawable figures from those fields on every read.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal

data class HydroAccount(
    val userId: Long,
    val waterCardHydro: BigDecimal,
    val shareFriendHydro: BigDecimal,
    val selfDeviceHydro: BigDecimal,
    val directDeviceHydro: BigDecimal,
    val monthlySubsidyHydro: BigDecimal,
    val discountAgentHydro: BigDecimal,
    val directDeviceRewardHydro: BigDecimal,
    val frozenHydro: BigDecimal = BigDecimal.ZERO,
    val lockedPackage200Hydro: BigDecimal = BigDecimal.ZERO
) {
    /**
     * Sums only the seven buckets and leaves out frozen and locked amounts, so buckets summing to
     * 100 with 30 frozen give a total of 100 and a withdrawable of 70.
     */
    val totalHydro: BigDecimal
        get() = waterCardHydro
            .add(shareFriendHydro)
            .add(selfDeviceHydro)
            .add(directDeviceHydro)
            .add(monthlySubsidyHydro)
            .add(discountAgentHydro)
            .add(directDeviceRewardHydro)

    // Total minus frozen and locked amounts, never below zero.
    val withdrawableHydro: BigDecimal
        get() = totalHydro
            .subtract(frozenHydro)
            .subtract(lockedPackage200Hydro)
            .let { value ->
                if (value < BigDecimal.ZERO) BigDecimal.ZERO else value
            }
}
